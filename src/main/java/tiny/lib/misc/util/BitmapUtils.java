/*
 * Decodes bitmaps from files and resources, turning a drawable resource that is no bitmap file
 * into a bitmap by drawing it.
 */
package tiny.lib.misc.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A resource that is no bitmap file (a vector or shape drawable) is drawn at its own size.
     */
    public static Bitmap decodeResource(Resources res, int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        if (bitmap == null) {
            Drawable drawable = res.getDrawable(id);
            // Drawables without an intrinsic size report -1 and createBitmap rejects sizes below
            // 1, so such a drawable becomes a 1 by 1 bitmap.
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }
}
