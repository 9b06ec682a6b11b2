package tiny.lib.misc.util;

import android.util.Base64;

/**
 * Profile values as command arguments and props-file values: Base64 on one line (never a newline). The root side
 * stores them as they come; only the app decodes.
 */
public final class ValueCodec {
    private ValueCodec() {
    }

    public static String encode(byte[] data, boolean padding) {
        return Base64.encodeToString(data, Base64.NO_WRAP | (padding ? 0 : Base64.NO_PADDING));
    }

    /**
     * Padded or not; null when the text is no Base64.
     */
    public static byte[] decode(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
