/*
 * Retained fragment that hosts the lock-type choice in its child container. onSubmit shows a
 * ListPasswordTypeFragment, and onPasswordTypeSelected replaces it with a password or pattern
 * fragment and sets state to 1. onKey maps back by state: from the list it pops the host's back
 * stack, from an entry screen it rebuilds the list. Only password and pattern are handled, so a
 * clear selection does nothing. Tapping profilesDropDownPanel also pops the host's back stack.
 */
package fennevio.apps.switchme.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import fennevio.apps.switchme.R;

import tiny.lib.misc.app.ExFragment;

public class PasswordDialogFragmentOld extends ExFragment implements View.OnKeyListener, ListPasswordTypeFragment.PasswordTypeListener, SetPasswordFragment.EnterKeyListener {
    ListPasswordTypeFragment passwordTypeFragment;
    SetPasswordFragment setPasswordFragment;
    SetPatternFragment setPatternFragment;

    public enum OldProtectionType {
        none, password, pattern
    }

    public OldProtectionType protectionType = OldProtectionType.none;

    public int state = 0;

    /**
     * Holds the inflated view for the keyboard window token used in navigateBack.
     */
    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance and its fields, state included, survive configuration changes.
        // onActivityCreated relies on this to keep the current screen.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.password_dialog, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onSubmit needs getView(), so it runs here, after the view exists. After a rotation the
        // retained flow keeps its screen and state, and only the new view takes the key listener.
        if (savedInstanceState == null) {
            onSubmit();
        } else {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(this);
        }
    }

    @Override
    public void onSubmit() {
        // Created without arguments, so the list has no profile and shows only the password and
        // pattern rows.
        passwordTypeFragment = new ListPasswordTypeFragment();
        passwordTypeFragment.setListener(this);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
        ft.addToBackStack("password_list");
        ft.replace(R.id.container, passwordTypeFragment);
        ft.commit();

        // Needs getView, so it can run only once onCreateView has returned. Back presses start
        // reaching onKey from here on.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(this);
        state = 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dropDownPanel = view.findViewById(R.id.profilesDropDownPanel);

        dropDownPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.equals(dropDownPanel)) getFragmentManager().popBackStack();
            }
        });
    }

    View dropDownPanel;

    @Override
    public void onPasswordTypeSelected(int which) {
        FragmentTransaction ft;
        ft = getChildFragmentManager().beginTransaction();
        // Only the two entry types have a case; CLEAR_PASSWORD_TYPE falls through without effect.
        switch (which) {
            case ListPasswordTypeFragment.PasswordTypeAdapter.PASSWORD_TYPE:
                protectionType = OldProtectionType.password;

                setPasswordFragment = new SetPasswordFragment();
                setPasswordFragment.setRetainInstance(true);
                setPasswordFragment.enterKeyListener = this;

                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
                ft.replace(R.id.container, setPasswordFragment);


                ft.addToBackStack("password_set");
                ft.commit();
                state = 1;
                break;
            case ListPasswordTypeFragment.PasswordTypeAdapter.PATTERN_TYPE:
                protectionType = OldProtectionType.pattern;
                setPatternFragment = new SetPatternFragment();

                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
                ft.replace(R.id.container, setPatternFragment);

                ft.addToBackStack("password_list");
                ft.commit();
                state = 1;
                break;
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("PasswordDialogFragmentOld","Back="+ state);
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
        // Uses the saved rootView token to hide the keyboard before navigating.
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

        switch (pos){
            case 0:
                // pos 0 pops the host's back stack; pos 1 goes back to the list through onSubmit.
                getFragmentManager().popBackStack();
                break;
            case 1:
                onSubmit();
                break;
        }

    }
}
