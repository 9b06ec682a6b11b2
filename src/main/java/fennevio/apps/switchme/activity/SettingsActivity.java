/*
 * Shows the app preferences layout titled as settings; Up finishes it. Unlike the lock settings
 * screen, it broadcasts nothing when it stops.
 */
package fennevio.apps.switchme.activity;

import android.os.Bundle;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.base.RootedActivity;

import tiny.lib.misc.annotations.Layout;

@Layout("R.layout.activity_preferences")
public class SettingsActivity extends RootedActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.action_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
