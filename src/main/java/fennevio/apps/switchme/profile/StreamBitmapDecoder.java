package fennevio.apps.switchme.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Maps an InputStream to a Bitmap, giving null when the stream holds no decodable image.
 */
final class StreamBitmapDecoder implements io.reactivex.functions.Function {
    public static final StreamBitmapDecoder INSTANCE = new StreamBitmapDecoder();

    @Override
    public Object apply(Object o) {
        return decodeStream((InputStream) o);
    }

    public final Bitmap decodeStream(InputStream inputStream) {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        // The decoder may stop before the end of the data; the rest of a ShellBinder stream must
        // still be read, or the next reply starts with it.
        try {
            org.apache.commons.io.IOUtils.consume(inputStream);
        } catch (java.io.IOException e) {
            // the next command reports the broken channel
        }
        return bitmap;
    }
}
