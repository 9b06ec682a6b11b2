/*
 * A dialog that asks for a new profile's name and admin flag, configured by the arguments
 * newInstance stores. Pressing OK dismisses the dialog and calls the target fragment's
 * onActivityResult directly with the target request code and RESULT_OK. The intent carries the
 * name, the first, clone and admin flags and the source profile. For a first profile the admin box
 * is forced on and hidden and no cancel button is added. The clone box is always hidden and is
 * checked only when a source profile was given.
 */
package fennevio.apps.switchme.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.profile.Profile;

import tiny.lib.log.Logger;
import tiny.lib.misc.app.ExDialogFragment;

public class CreateProfileDialogFragment extends ExDialogFragment
{

    private EditText nameEdit;
    private CheckBox cloneCheck;
    private CheckBox adminCheck;
    private boolean firstProfile;
    private boolean cancelable;
    private Profile profile;

    /**
     * Values go into the arguments bundle, so they survive recreation of the dialog.
     * onCreateDialog reads them back under the same keys. Profile may be null.
     */
    public final static CreateProfileDialogFragment newInstance(boolean first, boolean cancel, Profile profile)
    {
        final CreateProfileDialogFragment f = new CreateProfileDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("profile_first", first);
        bundle.putParcelable("switchme_profile", profile);
        bundle.putBoolean("cancel", cancel);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.create_profile, null);
        // The listener returns true for every key, so the content view consumes all key events
        // that reach it.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return true;
            }
        });
        nameEdit = view.findViewById(R.id.name_profile);
        adminCheck = view.findViewById(R.id.is_admin);
        cloneCheck = view.findViewById(R.id.is_clone);
        firstProfile = getArguments().getBoolean("profile_first");
        cancelable = getArguments().getBoolean("cancel");
        profile = (Profile) getArguments().get("switchme_profile");
        // CardsFragments passes false for a first profile and true otherwise.
        setCancelable(cancelable);
        if(firstProfile)
        {
            adminCheck.setChecked(true);
            adminCheck.setVisibility(View.GONE);
        }
        cloneCheck.setVisibility(View.GONE);
        if(profile == null)
        {
            cloneCheck.setChecked(false);
        } else
        {
            // An admin source profile pre-checks the admin box. The user can still change it
            // unless this is a first profile.
            if(profile.admin){ adminCheck.setChecked(true); }
            cloneCheck.setChecked(true);
        }
        builder.setCancelable(false);
        builder.setView(view);
        builder.setTitle(getString(R.string.dialog_title_create));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            // The empty listener only makes the builder create the OK button. onStart replaces its
            // click handling.
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        if(!firstProfile)
        {
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    CreateProfileDialogFragment.this.dismiss();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log("DIALOG","onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("DIALOG","onDestroy");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Logger.log("DIALOG", "onStart");

        // The dialog and its buttons exist only once it has been created and started, so the
        // handler is attached here. Setting the button's own click listener replaces the default
        // handling, so dismissal is done explicitly before the result is sent.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null)
        {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // profile_first mirrors firstProfile. CardsFragments uses it to choose between
                    // createFirstProfile and createProfile.
                    if (!firstProfile) {
                        intent.putExtra("profile_first", false);
                    } else
                    {
                        intent.putExtra("profile_first", true);
                    }
                    intent.putExtra("profile_create", true);
                    intent.putExtra("profile_name", nameEdit.getText().toString());
                    intent.putExtra("profile_clone", cloneCheck.isChecked());
                    intent.putExtra("profile_admin", adminCheck.isChecked());
                    intent.putExtra("switchme_profile", profile);
                    dialog.dismiss();
                    // Needs a target fragment set by the caller. CardsFragments sets itself with
                    // request code 1.
                    getTargetFragment().onActivityResult(
                            getTargetRequestCode(), Activity.RESULT_OK,
                            intent);
                }
            });
        }
    }
}
