package tiny.lib.misc.shell;

import org.apache.commons.io.IOUtils;

import java.io.IOException;

/**
 * A shell process. Commands are typed into its input; its output is read from its input stream.
 */
public class RootSession {
    public final Process process;

    private RootSession(Process process) {
        this.process = process;
    }

    /**
     * Starts the command. Unless the error stream is merged into the output, it is copied to this
     * process's error stream, so the shell never blocks on a full error pipe.
     */
    public static RootSession create(boolean redirectErrorStream, String... command) throws IOException {
        final Process process = new ProcessBuilder(command).redirectErrorStream(redirectErrorStream).start();
        if (!redirectErrorStream) {
            Thread errorCopy = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        IOUtils.copy(process.getErrorStream(), System.err);
                    } catch (IOException e) {
                        // the shell has ended
                    }
                }
            }, "RootSession-stderr");
            errorCopy.setDaemon(true);
            errorCopy.start();
        }
        return new RootSession(process);
    }
}
