package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * An AppCompat activity laid out by its annotation (Layout, ContentLayout, ...): onCreate sets
 * that layout and fills the annotated view fields; views marked clickable call onClick.
 */
public class ExtendedActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read by onCreate: whether it sets the annotated layout and fills the view fields.
     */
    protected boolean injectViews = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = Injector.layoutOf(this, getClass());
        if (injectViews && layout != 0) {
            setContentView(layout);
            Injector.injectViews(this, getWindow().getDecorView());
        }
    }

    @Override
    public void onClick(View v) {
    }

    public Bundle getIntentExtras() {
        return getIntent().getExtras();
    }

    public boolean getBooleanExtra(String name, boolean defaultValue) {
        return getIntent().getBooleanExtra(name, defaultValue);
    }
}
