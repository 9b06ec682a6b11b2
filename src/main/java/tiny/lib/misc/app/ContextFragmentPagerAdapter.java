package tiny.lib.misc.app;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * A FragmentPagerAdapter that keeps the context it was made for.
 */
public abstract class ContextFragmentPagerAdapter extends FragmentPagerAdapter {
    protected final Context context;

    public ContextFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }
}
