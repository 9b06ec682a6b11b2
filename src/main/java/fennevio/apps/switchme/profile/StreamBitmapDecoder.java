package fennevio.apps.switchme.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Maps an InputStream to a Bitmap, giving null when the stream holds no decodable image.
 */
final class StreamBitmapDecoder<T, R> implements io.reactivex.functions.Function {
    public static final StreamBitmapDecoder INSTANCE = new StreamBitmapDecoder();

    @Override
    public Object apply(Object o) {
        return decodeStream((InputStream) o);
    }

    public final Bitmap decodeStream(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream);
    }
}
