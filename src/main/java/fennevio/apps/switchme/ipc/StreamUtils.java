/*
 * Wraps DataOutputStream.writeUTF and DataInputStream.readUTF, logging every failure and
 * swallowing it instead of throwing.
 */
package fennevio.apps.switchme.ipc;

import kotlin.jvm.internal.Intrinsics;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import tiny.lib.log.Logger;

public final class StreamUtils {
    public static final void writeUtf(DataOutputStream dataOutputStream, String str) {
        Intrinsics.checkNotNullParameter(dataOutputStream, "$receiver");
        Intrinsics.checkNotNullParameter(str, "s");
        try {
            if (Logger.DEBUG) {
                Logger.debug("SwitchMe", "OUT: %s", new Object[]{str});
            }
            // writeUTF sends a 2-byte length and then modified UTF-8. Text longer than 65535
            // encoded bytes raises UTFDataFormatException, which lands in the catch like any I/O
            // error.
            dataOutputStream.writeUTF(str);
        } catch (Throwable unused) {
            Logger.error("DataOutputStream", "Error!");
        }
    }

    public static final String readUtf(DataInputStream dataInputStream) {
        Intrinsics.checkNotNullParameter(dataInputStream, "$receiver");
        try {
            // Returns null on any failure, including end of stream, so callers must check for
            // null.
            return dataInputStream.readUTF();
        } catch (Throwable unused) {
            Logger.error("DataInputStream", "Error!");
            return null;
        }
    }
}
