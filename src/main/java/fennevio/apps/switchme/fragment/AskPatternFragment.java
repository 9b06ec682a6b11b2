/*
 * Asks for the profile's unlock pattern in a dialog and checks each finished pattern against the
 * profile's stored cell list. A match dismisses the dialog and notifies the target fragment or a
 * Callback activity, the same way the password prompt does. A mismatch shows an error title,
 * switches the view to the wrong display mode and sets patternError. A one-shot Timer then clears
 * the pattern on the UI thread about a second later, and onPatternCleared puts back the prompt
 * title and the correct display mode.
 */
package fennevio.apps.switchme.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.base.AskPasswordBaseFragment;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.view.LockPatternView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.annotations.InjectView;

/**
 * Pattern request fragment
 */
@ContentView(value = "R.layout.password_ask_pattern")
public class AskPatternFragment extends AskPasswordBaseFragment implements LockPatternView.OnPatternListener {
    CheckBox showPasswordCheck;


    LockPatternView patternView;

    @InjectView(value = "R.id.title_password")
    TextView title;

    /**
     * Holds the single pending clear task; each schedule replaces it and onDetach cancels it.
     */
    Timer clearTimer;

    /**
     * True from a failed attempt until the pattern is cleared; written on the UI thread and read
     * on the timer thread.
     */
    private boolean patternError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // resolving UI
        showPasswordCheck = root.findViewById(R.id.show_password);
        patternView = root.findViewById(R.id.edit_password);
        patternView.setOnPatternListener(this);
        // This first task clears the pattern only if an error is already flagged when it fires; a
        // failed attempt reschedules through showError.
        scheduleClearPattern();
    }

    /**
     * List.equals requires the same length and order, with each cell compared by its own equals.
     */
    protected boolean matchesProfilePattern(List<LockPatternView.PatternCell> currentPattern) {
        return ((Profile) getArguments().get("switchme_profile")).pattern.equals(currentPattern);
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
        // The prompt text is restored only after an error, but the display mode is reset on every
        // clear.
        if (patternError)
            title.setText(getString(R.string.password_ask_pattern));
        patternError = false;
        patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.PatternCell> pattern) {
    }


    /**
     * Cancelling the old Timer first leaves only one pending task and stops the old timer's
     * thread. The new task runs once after 1000 ms on the timer thread: if the fragment is
     * detached it just cancels, otherwise, if an error is flagged, it clears the pattern on the UI
     * thread. Example: a wrong pattern at 0 ms and another at 500 ms leave a single clear, at
     * about 1500 ms.
     */
    public void scheduleClearPattern() {
        if (clearTimer != null) {
            clearTimer.cancel();
        }
        clearTimer = new Timer();

        clearTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (null == getActivity())
                    clearTimer.cancel();
                else if (patternError) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            patternView.clearPattern();
                            patternError = false;
                        }
                    });

                }
            }
        }, 1000);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clearTimer.cancel();
    }

    @Override
    public void onPatternDetected(List<LockPatternView.PatternCell> currentPattern) {
        if (matchesProfilePattern(currentPattern)) {
            getDialog().dismiss();
            if (getTargetFragment() == null) {
                if (null != getActivity() && getActivity() instanceof Callback) {
                    ((Callback) getActivity()).onProfileUnlocked((Profile) getArguments().get("switchme_profile"));
                }

            } else {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            }
        } else {
            showError(getString(R.string.title_bad_pattern_repeat));
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            patternError = true;
        }
    }


    /**
     * The title is set through runOnUiThread, which runs the update immediately when already on
     * the UI thread.
     */
    private void showError(final String title) {
        scheduleClearPattern();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AskPatternFragment.this.title.setText(title);
            }
        });
        Log.d("PATTERN", "Bad pattern");
    }


    /**
     * The profile goes into the "switchme_profile" argument, which matchesProfilePattern and
     * onPatternDetected read.
     */
    public static AskPatternFragment newInstance(Profile p) {
        AskPatternFragment fragment = new AskPatternFragment();
        Bundle args = new Bundle();
        args.putParcelable("switchme_profile", p);
        fragment.setArguments(args);
        return fragment;

    }
}
