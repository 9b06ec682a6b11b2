/*
 * Gives a support DialogFragment the same annotated layout and view-field injection as ExFragment,
 * inflating the layout Injector finds and filling the fields once the view exists.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * ExFragment's layout and view fields for a support DialogFragment: the annotated layout becomes
 * the dialog's content.
 */
public class ExDialogFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = Injector.layoutOf(getActivity(), getClass());
        // attachToRoot is false because the fragment manager adds the view itself; 0 means no
        // layout annotation, so the default dialog view is used.
        return layout != 0 ? inflater.inflate(layout, container, false) : super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Injector.injectViews(this, view);
    }

    @Override
    public void onClick(View v) {
    }
}
