package tiny.lib.misc.shell;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import tiny.lib.misc.ipc.SocketServer;

/**
 * Reads a process's entry from the kernel's process table (/proc).
 */
public class ProcessTable {
    /**
     * The uid of Android's system server and its daemons.
     */
    private static final int SYSTEM_UID = 1000;

    public static class Entry extends SocketServer.Session {
        public int pid;
        public String name;
        /** The process is a child of init. */
        public boolean daemon;
        /** The process runs as the system user. */
        public boolean system;

        public Entry(Process socket) {
            super(socket);
        }
    }

    /**
     * Reads /proc/pid/stat ("pid (name) state ppid ...") and the owner of /proc/pid.
     */
    public static Entry read(int pid, Process socket) throws IOException {
        Path dir = Paths.get("/proc", Integer.toString(pid));
        String stat = new String(Files.readAllBytes(dir.resolve("stat")), Charset.forName("UTF-8"));
        int nameEnd = stat.lastIndexOf(')');
        Entry entry = new Entry(socket);
        entry.pid = pid;
        entry.name = stat.substring(stat.indexOf('(') + 1, nameEnd);
        entry.daemon = Integer.parseInt(stat.substring(nameEnd + 2).split(" ")[1]) == 1;
        entry.system = ((Integer) Files.getAttribute(dir, "unix:uid")) == SYSTEM_UID;
        return entry;
    }
}
