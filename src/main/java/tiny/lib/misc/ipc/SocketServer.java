package tiny.lib.misc.ipc;

/**
 * A connection to a remote side. The socket carries the remote's streams: what is written to its
 * output stream reaches the remote's input and the remote's output is read from its input stream.
 */
public class SocketServer {

    public static class Session {
        public final Process socket;

        public Session(Process socket) {
            this.socket = socket;
        }
    }
}
