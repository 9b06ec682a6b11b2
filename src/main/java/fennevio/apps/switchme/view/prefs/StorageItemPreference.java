/*
 * Builds a preference row with a title and summary for one storage item, with an optional icon
 * that is a solid rectangle in the item's color. The summary starts as the calculating-size string
 * and can be replaced later through the usual Preference setters.
 */
package fennevio.apps.switchme.view.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.preference.Preference;

import fennevio.apps.switchme.R;

/**
 * A simple preference holding the title, summary and color swatch icon of a storage item.
 */
public class StorageItemPreference extends Preference {

    /**
     * Holds the resolved color, or magenta when no color resource was given; callers can read it
     * to match other drawings to this row.
     */
    public final int color;

    public StorageItemPreference(Context context, int textResId, int colorResId) {
        this(context, context.getText(textResId), colorResId);
    }

    public StorageItemPreference(Context context, CharSequence text, int colorResId) {
        super(context);
        // A resource id of 0 means no color, and the row then gets no icon.
        if (colorResId != 0) {
            color = context.getResources().getColor(colorResId);
            Resources res = context.getResources();
            int width = res.getDimensionPixelSize(R.dimen.storageItemWidth);
            int height = res.getDimensionPixelSize(R.dimen.storageItemHeight);
            setIcon(createSwatch(width, height, color));
        } else {
            color = Color.MAGENTA;
        }
        setTitle(text);
        setSummary(R.string.calculating_size);
    }

    /**
     * Width and height are pixel sizes from dimension resources, set as the drawable's intrinsic
     * size so it has a fixed size as the icon.
     */
    private static ShapeDrawable createSwatch(int width, int height, int color) {
        ShapeDrawable sd = new ShapeDrawable(new RectShape());
        sd.setIntrinsicHeight(height);
        sd.setIntrinsicWidth(width);
        Paint p = sd.getPaint();
        p.setColor(color);
        return sd;
    }
}
