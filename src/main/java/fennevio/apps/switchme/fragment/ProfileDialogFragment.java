package fennevio.apps.switchme.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.profile.Profile;

import tiny.lib.misc.app.ExDialogFragment;

/**
 * Asks to confirm an action on a profile: the title, the profile's name as the message, OK and
 * Cancel. OK sends RESULT_OK (the same value as BUTTON_POSITIVE) with the profile under
 * "switchme_profile" to the target fragment's onActivityResult; Cancel sends RESULT_CANCELED with an
 * empty Intent.
 */
public class ProfileDialogFragment extends ExDialogFragment {

    public static ProfileDialogFragment newInstance(String title, Profile profile, String name) {
        ProfileDialogFragment f = new ProfileDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putParcelable("switchme_profile", profile);
        args.putString("name", name);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title")).setMessage(getArguments().getString("name"));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                intent.putExtra("switchme_profile", (Profile) getArguments().getParcelable("switchme_profile"));
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
            }
        });
        return builder.create();
    }
}
