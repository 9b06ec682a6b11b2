/*
 * Shows the profile's text-password prompt and checks what the user types. The typed text is
 * hashed with ShortcutHelper.md5Hex and compared with the profile's stored password string. A
 * match dismisses the dialog and reports success either to the target fragment, through
 * onActivityResult with RESULT_OK, or, when there is no target, to the host activity if it
 * implements Callback; a mismatch only shows a toast. The Enter key and the next button both run
 * the check, and the show-password box switches the field between hidden and visible text while
 * keeping the cursor where it was.
 */
package fennevio.apps.switchme.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.base.AskPasswordBaseFragment;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ShortcutHelper;

import tiny.lib.misc.annotations.ContentView;

/**
 * Password request fragment
 */

@ContentView(value = "R.layout.password_ask_text")
public class AskPasswordFragment extends AskPasswordBaseFragment implements View.OnFocusChangeListener,
        CompoundButton.OnCheckedChangeListener {

    CheckBox showPasswordBox;

    EditText passwordEdit;

    Button nextButton;

    /**
     * Last view that gained focus, kept so that onCheckedChanged can restore its cursor; only the
     * password field registers this listener.
     */
    private View focusedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus)
            focusedView = view;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // resolving UI
        showPasswordBox = root.findViewById(R.id.show_password);
        passwordEdit = root.findViewById(R.id.edit_password);
        passwordEdit.setOnFocusChangeListener(this);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled on key-up: it pops the back stack, dismisses the dialog and
                // consumes the event. Enter runs the check on key-down but returns false, so the
                // key event still reaches other handlers.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    getFragmentManager().popBackStack();
                    dismiss();
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    checkPassword();
                }

                return false;
            }
        });

        nextButton = root.findViewById(R.id.button_next);
        // The fragment itself handles clicks, and its onClick forwards to the base class before
        // checking for the next button.
        nextButton.setOnClickListener(this);
        showPasswordBox.setOnCheckedChangeListener(this);
    }

    /**
     * The profile comes from the "switchme_profile" argument set by newInstance. equals is
     * case-sensitive, so the stored value must use the same hex letter case as md5Hex for a
     * correct password to match. When a target fragment is set, it is notified instead of the
     * activity.
     */
    protected void checkPassword() {
        // Validate password.
        String profPwdHash = ((Profile) getArguments().get("switchme_profile")).password;
        if (profPwdHash.equals(ShortcutHelper.md5Hex(passwordEdit.getText().toString()))) {
            getDialog().dismiss();

            if (getTargetFragment() == null) {
                if (null != getActivity() && getActivity() instanceof Callback) {
                    ((Callback) getActivity()).onProfileUnlocked((Profile) getArguments().get("switchme_profile"));
                }

            } else {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            }
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.error_invalid_profile_or_pwd),
                    Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.equals(showPasswordBox)) {
            // The cursor position is read before the input type changes and put back afterwards;
            // without a focused EditText it stays 0 and nothing is restored.
            int selectionStart = 0;
            if (null != focusedView && focusedView instanceof EditText) {
                selectionStart = ((EditText) focusedView).getSelectionStart();
            }
            if (isChecked) {
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }

            if (null != focusedView && focusedView instanceof EditText) {
                ((EditText) focusedView).setSelection(selectionStart);
            }
        }

    }


    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.equals(nextButton))
            checkPassword();
    }

    /**
     * Stores the profile as a Parcelable under "switchme_profile", the key that checkPassword
     * reads back.
     */
    public static AskPasswordFragment newInstance(Profile p) {
        AskPasswordFragment fragment = new AskPasswordFragment();
        Bundle args = new Bundle();
        args.putParcelable("switchme_profile", p);
        fragment.setArguments(args);
        return fragment;

    }

}
