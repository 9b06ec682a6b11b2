/*
 * Shows an indeterminate, non-cancelable wait dialog whose instance is retained across
 * configuration changes. A dismiss requested while no activity is attached is recorded and
 * replayed in onStart with the same variant, so the dialog closes once the fragment is attached
 * again.
 */
package fennevio.apps.switchme.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import fennevio.apps.switchme.R;

import tiny.lib.misc.app.ExDialogFragment;

public class ProgressDialogFragment extends ExDialogFragment {

    /**
     * dismissPending marks a deferred dismiss, and dismissWithStateLoss chooses which of the two
     * methods onStart replays.
     */
    private boolean dismissWithStateLoss = false;
    private boolean dismissPending = false;

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        setCancelable(false);

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.dialog_title_wait));

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (dismissPending) {
            if (dismissWithStateLoss) {
                dismissAllowingStateLoss();
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        if (getActivity() != null) {
            dismissPending = false;
            super.dismiss();
        } else {
            dismissPending = true;
            dismissWithStateLoss = false;
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (getActivity() != null) {
            dismissPending = false;
            super.dismissAllowingStateLoss();
        } else {
            dismissPending = true;
            dismissWithStateLoss = true;
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog the dismiss message is cleared, so destroying the view does not
        // send the dialog's dismiss message.
        if ((getDialog() != null) && (getRetainInstance())) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
