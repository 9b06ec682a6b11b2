package tiny.lib.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * SELinux file contexts, read and set with the system's tools while SELinux is on (selinuxfs
 * mounted). It is off on a machine without it.
 */
public final class SELinux {

    private SELinux() {
    }

    public static boolean isEnabled() {
        return new File("/sys/fs/selinux/enforce").exists();
    }

    /**
     * The file's context, or null when SELinux is off or the context can't be read.
     */
    public static String getContext(String path) throws IOException, InterruptedException {
        if (!isEnabled()) {
            return null;
        }
        Process stat = new ProcessBuilder("stat", "-c", "%C", path).start();
        try (InputStream in = stat.getInputStream()) {
            String context = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return stat.waitFor() == 0 && !context.isEmpty() ? context : null;
        }
    }

    public static boolean setContext(String path, String context) throws IOException, InterruptedException {
        return new ProcessBuilder("chcon", "-h", context, path).start().waitFor() == 0;
    }
}
