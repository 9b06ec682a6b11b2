/*
 * Records a new unlock pattern for the profile passed in the arguments by asking for it twice. The
 * first valid pattern is copied and the title switches to a repeat prompt; a second pattern equal
 * to it is saved through ProfileManager. A too-short first pattern or a mismatched repeat shows an
 * error title, marks the view wrong, sets clearPending and starts a one-second timer that clears
 * the drawing. firstPatternDone, firstPattern and clearPending are shared between the view
 * callbacks, the timer thread and the UI thread.
 */
package fennevio.apps.switchme.fragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;
import fennevio.apps.switchme.view.LockPatternView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.app.ExFragment;

@LayoutId(value = "R.layout.password_set_pattern")
public class SetPatternFragment extends ExFragment implements LockPatternView.OnPatternListener {


    /**
     * Stores the profile under "switchme_profile", the key savePattern reads back.
     */
    public static SetPatternFragment newInstance(Profile profile) {

        SetPatternFragment f = new SetPatternFragment();
        Bundle args = new Bundle();
        args.putParcelable("switchme_profile", profile);
        f.setArguments(args);
        return f;

    }

    CheckBox showPasswordBox;
    @ViewId(value = "R.id.title_password")
    TextView title;


    View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        showPasswordBox = view.findViewById(R.id.show_password);
        patternView = view.findViewById(R.id.edit_password);
        patternView.setOnPatternListener(this);

    }

    @Override
    public void onPatternStart() {

    }

    /**
     * Copy of the accepted first pattern; the repeat is checked with List.equals, so it must have
     * the same cells in the same order.
     */
    List<LockPatternView.PatternCell> firstPattern;
    LockPatternView patternView;
    /**
     * False until a first valid pattern is accepted; the shown code never sets it back, so every
     * later pattern is checked as a repeat.
     */
    private boolean firstPatternDone = false;
    /**
     * True while an error pattern is on screen waiting to be cleared; the timer clears the view
     * only if this is still true, so a clear that already happened makes the timer do nothing.
     */
    private boolean clearPending = false;


    public boolean isValidPattern(List<LockPatternView.PatternCell> patternCells) {
        // Requires at least two cells: null, empty or a single cell is rejected and shown as an
        // error.
        return patternCells != null && patternCells.size() > 1;
    }

    public void promptRepeat() {
        patternView.clearPattern();
        firstPatternDone = true;
        title.setText(getString(R.string.password_repeat));
    }

    @Override
    public void onPatternCleared() {
        // Before the first pattern the title goes back to the ask prompt; after it, only the
        // bad-repeat error title is replaced by the pattern_repeat text, and other titles stay.
        if (!firstPatternDone) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    title.setText(getString(R.string.password_ask_pattern));
                }
            });
        } else {
            if (title.getText().equals(getString(R.string.title_bad_pattern_repeat))) {
                title.setText(getString(R.string.pattern_repeat));
            }
        }
        clearPending = false;
        patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
    }

    Timer timer;

    /**
     * Cancelling the previous timer means only the most recent error's clear runs, one second
     * after it was scheduled.
     */
    public void scheduleClear() {
        if (timer != null)
            timer.cancel();
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread: with no activity the timer is cancelled,
                // otherwise the view is cleared on the UI thread.
                if (getActivity() == null)
                    timer.cancel();
                else if (clearPending) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            patternView.clearPattern();
                            clearPending = false;
                        }
                    });
                }
            }
        }, 1000);
    }

    @Override
    public void onPatternDetected(List<LockPatternView.PatternCell> patternCells) {
        if (!firstPatternDone) {
            if (isValidPattern(patternCells)) {
                // Copied into a new list so the stored first pattern does not depend on the list
                // object the view passed in.
                firstPattern = new ArrayList<LockPatternView.PatternCell>(patternCells);

                promptRepeat();

            } else {

                showError(getString(R.string.title_bad_pattern));
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                clearPending = true;

            }

        } else {
            //Compare the two
            if (patternCells.equals(firstPattern)) {
                // The repeat equals firstPattern, so saving firstPattern saves the pattern just
                // drawn.
                savePattern();
            } else {
                clearPending = true;
                showError(getString(R.string.title_bad_pattern_repeat));
                patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            }
        }

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.PatternCell> patternCells) {

    }

    /**
     * Schedules the delayed clear, then sets the error text on the UI thread.
     */
    private void showError(String str) {
        scheduleClear();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                title.setText(str);
            }
        });

        Log.d("PATTERN", "Bad pattern");

    }

    /**
     * Cancels the delayed clear so its timer thread does not outlive the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delayed clear's timer thread ends with the screen.
        if (timer != null)
            timer.cancel();
    }

    private void savePattern() {

        Profile profile = (Profile) getArguments().get("switchme_profile");

        Toast.makeText(getActivity(), getString(R.string.toast_save_password), Toast.LENGTH_SHORT).show();
        // The save toast appears before the save finishes; on completion the profile list is
        // reloaded, this screen is popped and the parent dialog dismissed, the same sequence as
        // the password screen.
        ProfileManager.getInstance().savePattern(profile, firstPattern).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onComplete() {
                        if (getParentFragment() != null && getParentFragment().getTargetFragment() != null && getParentFragment().getTargetFragment() instanceof ProfilePreferencesFragment) {
                            ((ProfilePreferencesFragment) getParentFragment().getTargetFragment()).reloadProfiles();
                        }
                        getFragmentManager().popBackStack();
                        if (getParentFragment() instanceof PasswordDialogFragment) {
                            ((PasswordDialogFragment) getParentFragment()).dismiss();
                        }


                    }


                    @Override
                    public void onError(Throwable throwable) {
                        // Any failure shows an error dialog with the throwable's message.
                        Dialogs.create(getString(R.string.error_message_set_password),
                                throwable.getMessage(), true, null, new int[]{android.R.string.ok}).show();

                    }
                });
    }

}
