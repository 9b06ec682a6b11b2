/*
 * Shows a confirmation dialog whose title and text come from the arguments, and on OK switches to
 * the profile also stored there. performSwitch fetches the active profile on the main thread: an
 * admin current profile or an unlocked target starts the switch directly through ShortcutHelper.
 * Otherwise a pattern or password prompt is shown for the target. switchProfile runs the same
 * logic without the dialog, using a caller-supplied fragment manager.
 */
package fennevio.apps.switchme.fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.profile.ShortcutHelper;

import tiny.lib.misc.app.ExDialogFragment;
import tiny.lib.misc.UiThread;

public class SwitchDialogFragment extends ExDialogFragment {

    /**
     * The "text", "title" and "switchme_profile" keys are read back in onCreateDialog and the OK
     * handler.
     */
    public static SwitchDialogFragment newInstance(String title, String text, Profile profile) {
        SwitchDialogFragment f = new SwitchDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("switchme_profile", profile);
        args.putString("text", text);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void switchProfile(final Profile profile, final FragmentManager fm) {
        performSwitch(profile, fm);
    }

    private void performSwitch(final Profile profile, final FragmentManager fm) {
        // Each emitted active profile triggers a decision; errors and completion are ignored, so a
        // failed lookup starts no switch and shows nothing.
        ProfileManager.getInstance().getActiveProfile().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Profile>() {
            @Override
            public void onNext(Profile currentProfile) {
                // An admin current profile skips the lock check entirely, even when the target is
                // locked.
                if (currentProfile.admin)
                    ShortcutHelper.startSwitch(UiThread.getContext(), profile, false);
                else if (profile.isLocked()) {
                    showAskDialog(profile, fm);
                } else
                    ShortcutHelper.startSwitch(UiThread.getContext(), profile, false);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    private void showAskDialog(final Profile profile, final FragmentManager fm) {
        DialogFragment pwdFragment = null;
        // Pattern-only profiles get the pattern prompt and every other profile the password
        // prompt, shown under tag "ask" on the given manager.
        if (profile.usesPatternOnly())
            pwdFragment = AskPatternFragment.newInstance(profile);
        else pwdFragment = AskPasswordFragment.newInstance(profile);
        pwdFragment.show(fm, "ask");
    }

    private String message;
    private String dialogTitle;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        message = getArguments().getString("text");
        dialogTitle = getArguments().getString("title");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setTitle(dialogTitle);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Reads the profile from the arguments at click time and uses the activity's
                // support fragment manager to host any prompt.
                performSwitch(getArguments().getParcelable("switchme_profile"), getActivity().getSupportFragmentManager());
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

}
