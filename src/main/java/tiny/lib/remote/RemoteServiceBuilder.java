package tiny.lib.remote;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tiny.lib.misc.shell.ProcessTable;
import tiny.lib.misc.shell.RootSession;
import tiny.lib.process.ProcessMain;

/**
 * Turns a shell session into a remote service process: the shell becomes app_process running the
 * remote class, with the app's code as class path.
 */
public class RemoteServiceBuilder {

    public interface Filter {
        boolean accept(ProcessTable.Entry info);
    }

    private Class<?> remoteClass;
    private Filter filter;

    public RemoteServiceBuilder setRemoteClass(Class<?> remoteClass) {
        this.remoteClass = remoteClass;
        return this;
    }

    public RemoteServiceBuilder setFilter(Filter filter) {
        this.filter = filter;
        return this;
    }

    /**
     * The shell prints its pid and then replaces itself (exec keeps the pid) with the remote
     * process, whose entry must pass the filter. From then on the session's streams are the
     * remote's.
     */
    public ProcessTable.Entry start(RootSession session, Context context) throws IOException {
        Process process = session.process;
        OutputStream shell = process.getOutputStream();
        shell.write(("echo $$; CLASSPATH='" + context.getPackageCodePath() + "' exec app_process /system/bin "
                + ProcessMain.class.getName() + " " + remoteClass.getName() + "\n").getBytes("UTF-8"));
        shell.flush();

        ProcessTable.Entry entry = ProcessTable.read(readPid(process.getInputStream()), process);
        if ((filter != null) && (!filter.accept(entry))) {
            process.destroy();
            throw new IOException("Remote process refused: " + entry.name);
        }
        return entry;
    }

    /**
     * Reads one line byte by byte, so nothing of the remote's output after it is consumed.
     */
    private static int readPid(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1)
                throw new EOFException("Shell ended before starting the remote");
            line.append((char) c);
        }
        return Integer.parseInt(line.toString().trim());
    }
}
