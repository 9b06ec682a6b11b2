/*
 * Converts units to long values, widening to long before multiplying so results beyond the int
 * range do not overflow. For example, 3 minutes gives 3 * 1000 * 60 = 180000 ms, and 2 MB gives
 * 2097152 bytes. normalize simply delegates to NumberUtils.
 */
package tiny.lib.ext;

import tiny.lib.misc.util.NumberUtils;

public final class UnitsKt {
    public static final int normalize(int receiver) {
        return NumberUtils.normalize(receiver);
    }

    public static final long secondsToMillis(int receiver) {
        return receiver * 1000L;
    }

    public static final long minutesToMillis(int receiver) {
        return secondsToMillis(receiver) * 60L;
    }

    public static final long megabytesToBytes(int receiver) {
        return receiver * 1024L * 1024L;
    }
}
