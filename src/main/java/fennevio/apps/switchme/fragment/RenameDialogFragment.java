/*
 * Asks for a new profile name in an AlertDialog and reports it to the target fragment by calling
 * its onActivityResult with the target request code. The arguments carry the title and a text
 * shown in the message view above the input. onStart replaces the positive button's click
 * handling, so an empty name shows an inline error and keeps the dialog open. A non-empty name is
 * sent as the "profile_name" extra with RESULT_OK before dismiss, and Cancel sends RESULT_CANCELED
 * with an empty Intent.
 */
package fennevio.apps.switchme.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.profile.Profile;

import tiny.lib.misc.app.ExDialogFragment;

public class RenameDialogFragment extends ExDialogFragment {

    private String initialText;
    private String title;

    private TextView messageView;
    private EditText nameInput;

    public static RenameDialogFragment newInstance(String aTitle, Profile aProfile,
                                                String aInitText) {

        RenameDialogFragment fragment = new RenameDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("switchme_profile", aProfile);
        args.putString("text", aInitText);
        args.putString("title", aTitle);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read each time the dialog is built, from the arguments set in newInstance.
        initialText = getArguments().getString("text");
        title = getArguments().getString("title");
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename, null);
        builder.setView(v);

        messageView = v.findViewById(R.id.text);
        nameInput = v.findViewById(R.id.new_name);
        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence aS, int aStart, int aBefore, int aCount) {
                // Nothing to do here
            }

            @Override
            public void beforeTextChanged(CharSequence aS, int aStart, int aCount,
                                          int aAfter) {
                // Clears the validation error as soon as the user edits, so the message from a
                // failed attempt does not stay on screen.
                nameInput.setError(null);
            }

            @Override
            public void afterTextChanged(Editable aS) {
                // Nothing to do here
            }
        });

        messageView.setText(initialText);

        builder.setTitle(title);
        builder.setPositiveButton(getString(R.string.rename),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface aDialog, int aWhich) {
                        // Handled in onStart so the dialog stays open on invalid input
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                // The result goes straight to the target fragment's onActivityResult, with no
                // extras.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            // The button gets its own listener here because a listener set through the builder
            // closes the dialog after any click. This one closes it only when the name is not
            // empty.
            final Button okButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View aV) {
                    if (TextUtils.isEmpty(nameInput.getText())) {
                        nameInput.setError(getString(R.string.errorProfileNameValidation));
                    } else {
                        Intent data = new Intent();
                        // Example: the input "Work" is sent as "profile_name" = "Work", which the
                        // rename branch of ProfilePreferencesFragment reads.
                        data.putExtra("profile_name", nameInput.getText().toString());
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                        dismiss();
                    }
                }
            });
        }
    }
}
