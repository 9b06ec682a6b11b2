/*
 * Holds one output and input stream pair shared by the whole process, and builds replies on it.
 * Response either collects status lines in memory through addLine, addOk and addErr, or writes
 * them straight to the shared output stream through writeOk, writeErr and writeBinary. A status
 * line is the status text alone, or the status text followed by a colon and data. setOutputStream
 * must be called before any write method, because each write does nothing while the stream is
 * null.
 */
package fennevio.apps.switchme.ipc;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.Logger;
import tiny.lib.ext.LogKt;

public final class StreamHolder {

    private StreamHolder() {
    }

    /**
     * These fields are static, so every Response and every caller share the same streams, which
     * are set through the singleton's setters.
     */
    private static DataOutputStream outputStream;
    private static DataInputStream inputStream;
    public static final StreamHolder instance = new StreamHolder();

    public final DataOutputStream getOutputStream() {
        return outputStream;
    }

    public final void setOutputStream(DataOutputStream dataOutputStream) {
        outputStream = dataOutputStream;
    }

    public final void setInputStream(DataInputStream dataInputStream) {
        inputStream = dataInputStream;
    }

    /**
     * Methods lock on the Response instance, so calls on one response do not interleave. The lock
     * is reentrant, which lets addOk reach addLine through addStatus.
     */
    public static final class Response {
        public enum Status {
            OK("OK"),
            ERR("ERR");

            Status(String str) {
                Intrinsics.checkNotNullParameter(str, "str");
                this.value = str;
            }
            /**
             * The text sent for this status, the same as the constant's name.
             */
            private final String value;

            public final String getValue() {
                return value;
            }
        }
        /**
         * Lines are kept in insertion order. getLines hands out this list itself, not a copy.
         */
        private final List<String> lines = new ArrayList<>();

        public final List<String> getLines() {
            return lines;
        }

        // Default-argument bridge: bit 0 of the mask means "use an empty line".
        public static void addLine$default(Response response, String line, int mask, Object unused) {
            response.addLine((mask & 1) != 0 ? "" : line);
        }

        public final synchronized void addLine(String line) {
            Intrinsics.checkNotNullParameter(line, "line");
            getLines().add(String.valueOf(line));
        }

        public final synchronized void addStatus(Status status, String data) {
            Intrinsics.checkNotNullParameter(status, "status");
            Intrinsics.checkNotNullParameter(data, "data");
            // Empty data gives a bare status: addErr("busy") stores "ERR:busy", while addOk("")
            // stores "OK".
            if (!Intrinsics.areEqual(data, "")) {
                addLine(status.getValue() + ':' + data);
            } else {
                addLine(String.valueOf(status.getValue()));
            }
        }

        // Default-argument bridge: bit 0 of the mask means "no data".
        public static void addOk$default(Response response, String data, int mask, Object unused) {
            response.addOk((mask & 1) != 0 ? "" : data);
        }

        public final synchronized void addOk(String data) {
            Intrinsics.checkNotNullParameter(data, "data");
            addStatus(Status.OK, data);
        }

        public final synchronized void addErr(String data) {
            Intrinsics.checkNotNullParameter(data, "data");
            addStatus(Status.ERR, data);
        }

        public final synchronized void writeStatus(Status status, String data) throws IOException {
            Intrinsics.checkNotNullParameter(status, "status");
            Intrinsics.checkNotNullParameter(data, "data");
            // Uses the same line format as addStatus but sends the line with writeUtf instead of
            // storing it. The flush below runs in either branch, so the line leaves at once.
            if (!Intrinsics.areEqual(data, "")) {
                DataOutputStream outputStream = StreamHolder.instance.getOutputStream();
                if (outputStream != null) {
                    StreamUtils.writeUtf(outputStream, status.getValue() + ':' + data);
                }
            } else {
                DataOutputStream outputStream = StreamHolder.instance.getOutputStream();
                if (outputStream != null) {
                    StreamUtils.writeUtf(outputStream, String.valueOf(status.getValue()));
                }
            }
            DataOutputStream outputStream = StreamHolder.instance.getOutputStream();
            if (outputStream != null) {
                outputStream.flush();
            }
        }

        // Default-argument bridge: bit 0 of the mask means "no data".
        public static void writeOk$default(Response response, String data, int mask, Object unused) throws IOException {
            response.writeOk((mask & 1) != 0 ? "" : data);
        }

        public final synchronized void writeOk(String data) throws IOException {
            Intrinsics.checkNotNullParameter(data, "data");
            writeStatus(Status.OK, data);
        }

        public final synchronized void writeErr(String data) throws IOException {
            Intrinsics.checkNotNullParameter(data, "data");
            writeStatus(Status.ERR, data);
        }

        /**
         * The frame is the "%BINARY%" marker as a UTF string, the length as an 8-byte big-endian
         * long, a flush, then the raw bytes. The length header is sent as the caller gives it,
         * while copyTo sends everything left in the source in 8 KiB chunks and does not close it.
         */
        public final synchronized void writeBinary(InputStream inputStream, long length) throws IOException {
            Intrinsics.checkNotNullParameter(inputStream, "stream");
            DataOutputStream outputStream = StreamHolder.instance.getOutputStream();
            // When no output stream is set, nothing is written and no error is raised.
            if (outputStream != null) {
                if (Logger.DEBUG) {
                    LogKt.logDebug(this, "Writing " + length + " bytes as binary...");
                }
                StreamUtils.writeUtf(outputStream, "%BINARY%");
                outputStream.writeLong(length);
                outputStream.flush();
                if (Logger.DEBUG) {
                    LogKt.logDebug(this, "Copying...");
                }
                ByteStreamsKt.copyTo(inputStream, outputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                if (Logger.DEBUG) {
                    LogKt.logDebug(this, "Flushing...");
                }
                outputStream.flush();
                if (Logger.DEBUG) {
                    LogKt.logDebug(this, "Done.");
                }
            }
        }
    }
}
