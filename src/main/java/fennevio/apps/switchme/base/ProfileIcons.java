/*
 * Builds the grid cell for a Profile. A vertical LinearLayout holding a square ImageView and a
 * TextView is created once and then reused through convertView. Each render loads the profile's
 * icon with the shared Picasso and sets the name text.
 */
package fennevio.apps.switchme.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import common.app.locator.ServiceLocator;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.profile.Profile;

import tiny.lib.misc.app.RendererListAdapter;
import tiny.lib.misc.util.NumberUtils;

public class ProfileIcons {

    /**
     * A grid cell: the profile's icon, profile_icon_size dp square, above its name.
     */
    public static class ProfileRenderer implements RendererListAdapter.Renderer<Profile> {
        private final Context context;
        /**
         * Looked up when the renderer is constructed, so it must be created after App.onCreate has
         * registered Picasso; otherwise get throws.
         */
        private final Picasso picasso = ServiceLocator.getInstance().get(Picasso.class);

        public ProfileRenderer(Context context) {
            this.context = context;
        }

        @Override
        public View render(Profile item, View convertView, ViewGroup parent) {
            // A non-null convertView is taken to be a cell built by this method; it is cast
            // without checks.
            LinearLayout cell = (LinearLayout) convertView;
            if (cell == null) {
                // Computed only when a new cell is built; a reused cell keeps its first size.
                int size = NumberUtils.dpToPx(context.getResources().getInteger(R.integer.profile_icon_size));
                cell = new LinearLayout(context);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.addView(new ImageView(context), new LinearLayout.LayoutParams(size, size));
                cell.addView(new TextView(context));
            }
            // The children are found by position: 0 is the icon and 1 is the name.
            ImageView icon = (ImageView) cell.getChildAt(0);
            // Picasso replaces any earlier request on a reused ImageView. The default icon is
            // shown while loading and again on error.
            item.loadIcon(picasso).fit().centerCrop().placeholder(R.drawable.icon_user_default)
                    .error(R.drawable.icon_user_default).into(icon);
            ((TextView) cell.getChildAt(1)).setText(item.name);
            return cell;
        }
    }
}
