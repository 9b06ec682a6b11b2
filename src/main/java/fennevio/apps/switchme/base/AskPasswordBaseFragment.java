package fennevio.apps.switchme.base;

import fennevio.apps.switchme.profile.Profile;

import tiny.lib.misc.app.ExDialogFragment;

/**
 * Base of the dialogs that ask a profile's password or pattern. Without a target fragment, an
 * unlocked profile goes to the hosting activity's Callback.
 */
public class AskPasswordBaseFragment extends ExDialogFragment {

    public interface Callback {
        void onProfileUnlocked(Profile p);
    }
}
