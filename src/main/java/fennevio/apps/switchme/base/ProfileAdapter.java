/*
 * RecyclerView adapter that shows each profile as a card with its name, an admin badge, the last
 * switch time, the creation date and an avatar loaded through Picasso. setItems sets the list and
 * the selected profile together, and the selected profile is marked by its name colour. Row and
 * menu taps go to the public listener with the profile at the holder's current adapter position.
 */
package fennevio.apps.switchme.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.profile.Profile;
import fennevio.apps.switchme.profile.ShortcutHelper;

import java.util.List;

import tiny.lib.misc.util.NumberUtils;

public class ProfileAdapter extends RecyclerView.Adapter {

    /**
     * Used without a null check on every tap, so it must be assigned before any row can be
     * clicked.
     */
    public ProfileClickListener listener;

    public interface ProfileClickListener
    {
        void onProfileClicked(Profile profile, boolean isSelected, ImageView iconView, TextView nameView);
        void onMenuClicked(Profile profile, View menuButton);
    }

    private List<Profile> items;
    private Profile selectedProfile;
    private final Context context;
    private Picasso picasso;

    public ProfileAdapter(Context context)
    {
        // Picasso is looked up once from the ServiceLocator and reused for every row.
        this.picasso = common.app.locator.ServiceLocator.getInstance().get(Picasso.class);
        this.context = context;
    }

    /**
     * Only swaps the references; nothing is notified here, so rows stay as drawn until the
     * RecyclerView is told of the change.
     */
    public void setItems(List<Profile> items, Profile selectedProfile) {
        this.items = items;
        this.selectedProfile = selectedProfile;
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView nameView;
        public final TextView adminView;
        public final TextView lastSwitchedView;
        public final TextView createdView;
        public final ImageView avatarView;
        public final View menuView;

        public ProfileViewHolder(View view) {
            super(view);
            // The whole row and the menu button share this holder as their click listener; onClick
            // tells them apart by the view it receives.
            view.setOnClickListener(this);
            nameView = view.findViewById(R.id.text_profile_name);
            adminView = view.findViewById(R.id.text_admin);
            lastSwitchedView = view.findViewById(R.id.text_last_switched);
            createdView = view.findViewById(R.id.text_create_date);
            avatarView = view.findViewById(R.id.imageView);
            menuView = view.findViewById(R.id.profile_menu);
            menuView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row being removed or re-laid out has no position to read.
            if(getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            if(v == menuView)
            {
                if(items.get(getAdapterPosition()) != null)
                    listener.onMenuClicked(items.get(getAdapterPosition()), menuView);
            } else {
                // isSelected is true when the tapped profile has the same id as the profile passed
                // to setItems.
                listener.onProfileClicked(items.get(getAdapterPosition()), items.get(getAdapterPosition()).hasSameId(selectedProfile), avatarView, nameView);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createProfileViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindProfileViewHolder((ProfileViewHolder)viewHolder, position);
    }

    public ProfileViewHolder createProfileViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Inflated with attachToRoot set to false, because the RecyclerView attaches the row
        // itself.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_card, parent, false);
        return new ProfileViewHolder(view);
    }

    public void bindProfileViewHolder(ProfileViewHolder viewHolder, final int position) {

        Profile p = items.get(position);

        viewHolder.nameView.setText(p.name);

        if(p.admin)
        {
            viewHolder.adminView.setText(context.getString(R.string.is_admin));
            viewHolder.adminView.setVisibility(View.VISIBLE);
        }
        else
            viewHolder.adminView.setVisibility(View.GONE);


        // A lastSwitched of 0 is shown as never. Any other value is formatted by
        // ShortcutHelper.getRelativeTime with the second and day constants and then wrapped in the
        // last-switch format string.
        if(p.lastSwitched == 0)
            viewHolder.lastSwitchedView.setText(context.getString(R.string.never));
        else
            viewHolder.lastSwitchedView.setText(
                context.getString(R.string.fmt_last_switch, ShortcutHelper.getRelativeTime(context, items.get(position).lastSwitched, DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0)));


        viewHolder.createdView.setText(
            context.getString(R.string.fmt_created, ShortcutHelper.formatDateTime(items.get(position).created)));

        // The avatar is resized to NumberUtils.toPixels(128) on both sides and centre-cropped. The
        // drawable already in the view serves as placeholder, so a recycled row keeps its old
        // image until loading finishes, and the default user icon shows on error.
        p.loadIcon(picasso)
            .resize(NumberUtils.toPixels(128), NumberUtils.toPixels(128)).centerCrop().placeholder(viewHolder.avatarView.getDrawable())
            .error(R.drawable.icon_user_default).into(viewHolder.avatarView);


        // Only the selected profile's name takes the accent colour; recycled rows get the plain one back.
        if (selectedProfile != null && p.hasSameId(selectedProfile)) {
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.accent_material_light));
        } else {
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.abc_primary_text_material_light));
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same card layout, so one view type is enough.
        return 0;
    }

    @Override
    public int getItemCount() {
        // Zero until setItems first supplies a list.
        return (items == null)? 0: items.size();
    }
}
