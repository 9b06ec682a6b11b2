/*
 * Dialog hosting the lock setup for the profile in "switchme_profile" inside its child container.
 * onSubmit shows ListPasswordTypeFragment. onPasswordTypeSelected then swaps in a password or
 * pattern fragment, or, for clearing, opens a confirmation. A positive answer to it (request 8)
 * saves an empty password through ProfileManager. The state field records the screen shown, 0 for
 * the list and 1 for an entry screen. onKey uses it so that back on the list closes the dialog and
 * back on an entry screen returns to the list.
 */
package fennevio.apps.switchme.fragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ProfileManager;

import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.app.ExDialogFragment;

public class PasswordDialogFragment extends ExDialogFragment implements View.OnKeyListener, ListPasswordTypeFragment.PasswordTypeListener, SetPasswordFragment.EnterKeyListener {
    ListPasswordTypeFragment passwordTypeFragment;
    SetPasswordFragment setPasswordFragment;
    SetPatternFragment setPatternFragment;

    public enum ProtectionType {
        none, password, pattern
    }

    /**
     * Set when password or pattern is chosen; choosing to clear leaves it unchanged.
     */
    public ProtectionType protectionType = ProtectionType.none;

    /**
     * Set to 0 by onSubmit and to 1 by an entry choice in onPasswordTypeSelected; onKey reads it.
     */
    public int state = 0;

    public static PasswordDialogFragment newInstance(Profile profile) {
        PasswordDialogFragment fragment = new PasswordDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("switchme_profile", profile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.password_dialog, container); //empty layout container

        // requestFeature must come before the dialog's content is set, which is why it is called
        // here in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Focus is required for this key listener to receive the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this);

        onSubmit();


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSubmit() {
        // A new list is built on each call, with the same profile, so the clear row still reflects
        // isLocked. Replacing the container drops whatever entry screen was shown.
        passwordTypeFragment = ListPasswordTypeFragment.newInstance(getArguments().getParcelable("switchme_profile"));
        passwordTypeFragment.setListener(this);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
        ft.addToBackStack("password_list");
        ft.replace(R.id.container, passwordTypeFragment);
        ft.commit();
        state = 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onSubmit();
    }

    @Override
    public void onPasswordTypeSelected(int which) {
        FragmentTransaction ft;
        ft = getChildFragmentManager().beginTransaction();
        Profile profile = (Profile) getArguments().get("switchme_profile");


        switch (which) {
            case ListPasswordTypeFragment.PasswordTypeAdapter.PASSWORD_TYPE:
                protectionType = ProtectionType.password;

                setPasswordFragment = SetPasswordFragment.newInstance(profile);

                // The enter-key callback is assigned straight to the field, which keeps it only as
                // long as this instance lives.
                setPasswordFragment.setRetainInstance(true);
                setPasswordFragment.enterKeyListener = this;

                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
                ft.replace(R.id.container, setPasswordFragment);

                ft.addToBackStack("password_set");
                ft.commit();
                state = 1;
                break;
            case ListPasswordTypeFragment.PasswordTypeAdapter.PATTERN_TYPE:
                protectionType = ProtectionType.pattern;

                setPatternFragment = SetPatternFragment.newInstance(profile);

                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
                ft.replace(R.id.container, setPatternFragment);

                ft.addToBackStack("password_list");
                ft.commit();
                state = 1;
                break;
            case ListPasswordTypeFragment.PasswordTypeAdapter.CLEAR_PASSWORD_TYPE:
                // Ask for confirmation; the answer comes back in onActivityResult
                ProfileDialogFragment fragment = ProfileDialogFragment.newInstance(getString(R.string.dialog_title_clean_password),profile,profile.name);
                fragment.setTargetFragment(this, 8);
                fragment.show(getActivity().getSupportFragmentManager(), "DeleteProfileDialog");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 8:
                // Only a result equal to AlertDialog.BUTTON_POSITIVE clears the password.
                if (resultCode == AlertDialog.BUTTON_POSITIVE) {
                    final Profile profile = (Profile) getArguments().get("switchme_profile");
                    // Clearing is done by saving an empty password, and the result is observed on
                    // the main thread so the dialog calls below run on the UI thread.
                    ProfileManager.getInstance().savePassword(profile,"").observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
                        @Override
                        public void onSubscribe(Disposable disposable) {

                        }

                        @Override
                        public void onNext(Object t) {
                            onProfileCleared((Boolean) t);
                        }

                        @Override
                        public void onComplete() {
                            // Once the save finishes, the dialog closes and the host's back stack
                            // is popped.
                            dismiss();
                            getFragmentManager().popBackStack();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any failure is shown to the user with the error's message.
                            Dialogs.create(getString(R.string.error_message_clear_password), e.getMessage(), true, null, new int[]{android.R.string.ok}).show();
                        }

                        public void onProfileCleared(Boolean aBoolean) {
                            // getTargetFragment here is this dialog's own target, not the
                            // confirmation's. The list reloads only when this dialog was opened by
                            // a ProfilePreferencesFragment.
                            if (getTargetFragment() != null && getTargetFragment() instanceof ProfilePreferencesFragment)
                                ((ProfilePreferencesFragment) getTargetFragment()).reloadProfiles();
                        }
                    });
                }
                break;
        }
    }

    /** BACK KEY TYPEDIALOG**/
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-up of BACK is handled; returning true consumes it.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("PasswordDialogFragment","Back="+ state);
            switch (state){
                case 0: navigateBack(0);
                    return true;
                case 1: navigateBack(1);
                    return true;
                case 2: navigateBack(0);
                    return false;
            }
        }
        return false;
    }

    public void navigateBack(int pos){
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, so it does not stay open over the next screen. pos 0 then
        // closes the dialog and 1 rebuilds the list.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        switch (pos){
            case 0: dismiss();
                getFragmentManager().popBackStack();
                break;
            case 1:
                onSubmit();
                break;
        }


    }
}
