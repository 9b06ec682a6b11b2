/*
 * Shows the profile list fragment in shortcut mode. When a profile is unlocked through the
 * password callback, it starts the switch to that profile through ShortcutHelper. createIntent
 * builds the intent that launches it from outside an activity.
 */
package fennevio.apps.switchme.widgets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.trello.rxlifecycle.components.support.tiny.kt.ExKtRxActivity;

import fennevio.apps.switchme.base.AskPasswordBaseFragment;
import fennevio.apps.switchme.fragment.ProfileListFragment;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ShortcutHelper;

import tiny.lib.misc.annotations.ContentLayout;
import tiny.lib.misc.util.IntentFactory;

@ContentLayout(layout = "R.layout.profile_change_dialog")
public class ProfileSwitchDialog extends ExKtRxActivity implements AskPasswordBaseFragment.Callback {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Force shortcut mode
        Fragment listFragment = getSupportFragmentManager().findFragmentByTag("profile_dialog_switch");
        // The tagged fragment is looked up only after super.onCreate has run. If no fragment
        // carries the tag, the list is not put into shortcut mode.
        if (listFragment != null)
            ((ProfileListFragment) listFragment).enterShortcutMode();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onProfileUnlocked(Profile profile) {

        ShortcutHelper.startSwitch(this, profile, false);
    }

    public static Intent createIntent() {
        final Intent i = IntentFactory.create(ProfileSwitchDialog.class);
        // NEW_TASK is required when a context that is not an activity, such as the widget's
        // receiver, starts this activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }
}
