/*
 * Collects a new password for the profile passed in the arguments, typed twice into two fields,
 * and saves it when the next button is pressed and both entries match. onViewCreated looks up the
 * views and attaches every listener, so the other callbacks rely on it having run. Focus changes
 * record the last focused field, which the show-password checkbox uses to keep the cursor in place
 * while switching both fields between masked and visible text. Saving goes through ProfileManager
 * on the main thread; on completion it reloads the profile list, leaves the screen and hides the
 * keyboard.
 */
package fennevio.apps.switchme.fragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;

import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.app.ExFragment;

public class SetPasswordFragment extends ExFragment implements View.OnClickListener, View.OnFocusChangeListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * The profile is stored as a parcelable under "switchme_profile", and savePassword reads it
     * back with the same key, so the two keys must stay equal.
     */
    public static SetPasswordFragment newInstance(Profile profile) {

        SetPasswordFragment f = new SetPasswordFragment();
        Bundle args = new Bundle();
        args.putParcelable("switchme_profile", profile);
        f.setArguments(args);
        return f;

    }

    public interface EnterKeyListener {
        void onSubmit();
    }

    /**
     * Both key listeners call this directly when the back key is released, so it must be set
     * before the user can press back in either field.
     */
    EnterKeyListener enterKeyListener;

    EditText passwordInput;
    EditText repeatPasswordInput;
    TextView title;
    CheckBox showPasswordBox;
    Button nextButton;

    View rootView;

    /**
     * The last EditText that gained focus, set by onFocusChange; it stays null until a field is
     * focused, and onCheckedChanged then skips restoring the cursor.
     */
    private View focusedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.password_set_text, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus updates the field, so losing focus keeps pointing at the last focused
        // input rather than clearing it.
        if (hasFocus)
            focusedView = v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        showPasswordBox = view.findViewById(R.id.show_password);
        passwordInput = view.findViewById(R.id.edit_password);
        title = view.findViewById(R.id.title_password);

        repeatPasswordInput = view.findViewById(R.id.edit_repeat_password);

        // Both inputs report focus here so focusedView can follow whichever one the user is typing
        // in.
        repeatPasswordInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);

        repeatPasswordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Reacting only to ACTION_UP makes one press of back call onSubmit once instead of
                // on both key down and key up; returning true consumes the event.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        enterKeyListener.onSubmit();
                        return true;
                    }

                return false;
            }
        });
        // Any edit in the first field removes the mismatch error that onClick puts on the repeat
        // field, since the old error no longer applies.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                repeatPasswordInput.setError(null);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        repeatPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                repeatPasswordInput.setError(null);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });

        passwordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        enterKeyListener.onSubmit();
                        return true;
                    }
                }
                return false;
            }
        });
        nextButton = view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(this);
        showPasswordBox.setOnCheckedChangeListener(this);
    }

    /**
     * Exact string comparison of both fields; two empty fields count as a match, which lets
     * savePassword go ahead with an empty string.
     */
    public boolean passwordsMatch() {
        return passwordInput.getText().toString().equals(repeatPasswordInput.getText().toString());

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.equals(showPasswordBox)) {

            // Changing the input type can move the cursor, so its start is read first and set back
            // afterwards; with the cursor at 4 in "abcdefg", toggling leaves it at 4.
            int selectedPos = 0;
            if (focusedView != null && focusedView instanceof EditText) {
                selectedPos = ((EditText) focusedView).getSelectionStart();
            }
            // Both fields are always switched together: checked gives the visible-password
            // variation, unchecked the masked password variation.
            if (isChecked) {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                repeatPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            } else {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                repeatPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            }
            if (focusedView != null && focusedView instanceof EditText) {
                ((EditText) focusedView).setSelection(selectedPos);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // On a mismatch nothing is saved; the error is shown both on the repeat field and as a
        // toast.
        if (view.equals(nextButton)) {
            if (passwordsMatch())
                savePassword();
            else {
                repeatPasswordInput.setError(getString(R.string.error_invalid_profile_or_pwd));
                Toast.makeText(getActivity(), getString(R.string.error_invalid_profile_or_pwd), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void savePassword() {

        // Reads the profile that newInstance placed in the arguments.
        Profile profile = (Profile) getArguments().get("switchme_profile");

        // A non-empty password shows the save toast and an empty one the remove toast; either way
        // the same savePassword call below runs, with the empty string in the second case.
        if (!passwordInput.getText().toString().isEmpty())
            Toast.makeText(getActivity(), getString(R.string.toast_save_password), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getActivity(), getString(R.string.toast_remove_password), Toast.LENGTH_SHORT).show();
        // Results are observed on the main thread so the callbacks can touch views and fragments;
        // the emitted Boolean is ignored and only completion or error matters.
        ProfileManager.getInstance().savePassword(profile, passwordInput.getText().toString()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onComplete() {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The profile list to refresh belongs to the parent fragment's target, and
                        // is reloaded only when that target is a ProfilePreferencesFragment.
                        if (getParentFragment() != null && getParentFragment().getTargetFragment() != null &&
                                getParentFragment().getTargetFragment() instanceof ProfilePreferencesFragment) {
                            ((ProfilePreferencesFragment) getParentFragment().getTargetFragment()).reloadProfiles();
                        }
                        // Pops this screen off the back stack, then closes the enclosing dialog
                        // when the parent is a PasswordDialogFragment.
                        getFragmentManager().popBackStack();
                        if (getParentFragment() instanceof PasswordDialogFragment) {
                            ((PasswordDialogFragment) getParentFragment()).dismiss();
                        }

                        // The keyboard is hidden through the password field's window token, using
                        // the InputMethodManager fetched at the start of this callback.
                        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                    }


                    @Override
                    public void onError(Throwable throwable) {
                        // Any failure produces an error dialog, with the throwable's message as
                        // the text.
                        Dialogs.create(getString(R.string.error_message_set_password), throwable.getMessage(), true, null, new int[]{android.R.string.ok}).show();

                    }
                });
    }
}
