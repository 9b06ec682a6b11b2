/*
 * Dialog that lists the lock choices for the profile passed under "switchme_profile". Password and
 * pattern are always listed, and a clear entry is added only when the profile isLocked. The
 * RecyclerView adapter maps each row position to a type constant, and a row tap reports that
 * constant to the PasswordTypeListener given through setListener. That listener has to be set
 * before a row can be tapped.
 */
package fennevio.apps.switchme.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.base.MyLinearLayoutManager;
import fennevio.apps.switchme.profile.Profile;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.app.ExDialogFragment;

public class ListPasswordTypeFragment extends ExDialogFragment {
    private PasswordTypeListener listener;
    /**
     * Built in onCreateView. The order of entries fixes the position-to-type mapping in
     * getItemViewType, so reordering or inserting rows changes which constant a tap sends.
     */
    List<String> items;

    RecyclerView recyclerView;

    /**
     * Stores the profile under the same key that onCreateView reads back.
     */
    public static ListPasswordTypeFragment newInstance(Profile profile) {
        ListPasswordTypeFragment fragment = new ListPasswordTypeFragment();
        Bundle args = new Bundle();
        args.putParcelable("switchme_profile", profile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.password_type_dialog, container, false);

        Bundle args = getArguments();
        // With no arguments or no profile, the list holds only the two entry types and no clear
        // row.
        Profile profile = args != null ? args.getParcelable("switchme_profile") : null;

        items = new ArrayList<>();

        items.add(getString(R.string.password_type));
        items.add(getString(R.string.pattern_type));

        // Clearing is only offered when the profile already has a lock
        if(profile!=null && profile.isLocked())
            items.add(getString(R.string.password_clear));

        PasswordTypeAdapter passwordTypeAdapter = new PasswordTypeAdapter();

        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(passwordTypeAdapter);

        return view;
    }

    public void setListener(PasswordTypeListener listener){
        this.listener = listener;
    }

    public class PasswordTypeAdapter
            extends RecyclerView.Adapter {

        /**
         * The type depends only on position: 0 gives PASSWORD_TYPE, 1 gives PATTERN_TYPE and 2
         * gives CLEAR_PASSWORD_TYPE. Any other position gives -1, but items holds at most three
         * entries.
         */
        @Override
        public int getItemViewType(int position) {
            if(position == 0) return PASSWORD_TYPE;
            if(position == 1) return PATTERN_TYPE;
            if(position == 2) return CLEAR_PASSWORD_TYPE;

            return -1;
        }

        public static final int PASSWORD_TYPE = 0;
        public static final int PATTERN_TYPE = 1;
        public static final int CLEAR_PASSWORD_TYPE = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // All types share one row layout; the type matters only when a row is clicked.
            return createItemViewHolder(parent,viewType);


        }

        @Override
        public int getItemCount() {
            // Either 2 or 3, depending on whether the clear row was added.
            return ListPasswordTypeFragment.this.items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((PasswordTypeViewHolder)holder, position);
        }


        public PasswordTypeViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.password_type_row_item, parent, false);

            return new PasswordTypeViewHolder(view);
        }

        public void bindItemViewHolder(PasswordTypeViewHolder holder, int position) {
            holder.label.setText(items.get(position));
        }

        public class PasswordTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final TextView label;

            public PasswordTypeViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);

                label = view.findViewById(R.id.textView);
            }

            @Override
            public void onClick(View view) {

                // The holder's type comes from getItemViewType at bind time, so tapping the third
                // row sends CLEAR_PASSWORD_TYPE (2). A type of -1 matches no case and sends
                // nothing.
                switch (getItemViewType()) {
                    case PASSWORD_TYPE:
                        listener.onPasswordTypeSelected(PASSWORD_TYPE);
                        break;
                    case PATTERN_TYPE:
                        listener.onPasswordTypeSelected(PATTERN_TYPE);
                        break;
                    case CLEAR_PASSWORD_TYPE:
                        listener.onPasswordTypeSelected(CLEAR_PASSWORD_TYPE);
                        break;
                }

            }

        }
    }

    /**
     * which receives one of the three PasswordTypeAdapter constants.
     */
    public interface PasswordTypeListener {
        public void onPasswordTypeSelected(int which);
    }
}
