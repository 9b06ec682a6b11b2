package tiny.lib.misc.util;

import android.util.Base64;

/**
 * Profile values as command arguments and props-file values: Base64 on one line (never a newline), "=" for no bytes.
 * The root side stores them as they come; only the app decodes.
 */
public final class ValueCodec {
    private ValueCodec() {
    }

    public static String encode(byte[] data, boolean padding) {
        if (data.length == 0) {
            return "=";
        }
        return Base64.encodeToString(data, Base64.NO_WRAP | (padding ? 0 : Base64.NO_PADDING));
    }

    /**
     * Padded or not; null when the text is no Base64.
     */
    public static byte[] decode(String text) {
        if ("=".equals(text)) {
            return new byte[0];
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
