/*
 * Converts dp to whole pixels with the system display's density, rounding to nearest: at density
 * 1.5, 3 dp is 4.5, which gives 5. toPixels and normalize return the same as dpToPx.
 */
package tiny.lib.misc.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Density-independent pixels to screen pixels.
 */
public final class NumberUtils {
    private NumberUtils() {
    }

    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    public static int toPixels(int dp) {
        return dpToPx(dp);
    }

    public static int normalize(int dp) {
        return dpToPx(dp);
    }
}
