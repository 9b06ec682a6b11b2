package tiny.lib.natives;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import tiny.lib.root.utils.RootUtils;

public final class NativeUtils {

    private NativeUtils() {
    }

    /**
     * The members of tiny.lib.natives are written in Java here, so there is no library to load.
     */
    public static void loadLibrary() {
    }

    /**
     * Sends the signal to each process whose name, as its last path part, is the given name. On
     * this machine only the device's processes count (those sharing this process's ANDROID_DATA),
     * never the host's own.
     */
    public static void killAll(String name, int signal) {
        String device = "ANDROID_DATA=" + System.getenv("ANDROID_DATA");
        for (Map.Entry<Integer, String> process : RootUtils.findPids(name).entrySet()) {
            if (!new File(process.getValue()).getName().equals(name)) {
                continue;
            }
            try {
                File environ = new File("/proc/" + process.getKey() + "/environ");
                String env = new String(Files.readAllBytes(environ.toPath()), StandardCharsets.UTF_8);
                if (("\0" + env).contains("\0" + device + "\0")) {
                    new ProcessBuilder("kill", "-" + signal, String.valueOf(process.getKey())).start().waitFor();
                }
            } catch (IOException e) {
                // the process has ended
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
