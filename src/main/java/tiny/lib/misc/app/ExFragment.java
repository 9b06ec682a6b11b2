package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support fragment whose view is the layout its annotation names (ContentLayout, ContentView,
 * LayoutId, ...). The annotated view fields are filled before a subclass's onViewCreated goes on
 * past super; views marked clickable call onClick.
 */
public class ExFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = Injector.layoutOf(getActivity(), getClass());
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
