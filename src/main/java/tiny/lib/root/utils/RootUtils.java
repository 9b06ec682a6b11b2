package tiny.lib.root.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RootUtils {

    private RootUtils() {
    }

    /**
     * Reads /proc. Each running process whose name (argv[0], or the kernel's name when argv is
     * empty) contains the given name maps its pid to that name.
     */
    public static Map<Integer, String> findPids(String name) {
        Map<Integer, String> pids = new LinkedHashMap<>();
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) {
            return pids;
        }
        for (File dir : dirs) {
            if (!dir.getName().matches("\\d+")) {
                continue;
            }
            try {
                String processName = readProcFile(dir, "cmdline");
                if (processName.isEmpty()) {
                    processName = readProcFile(dir, "comm");
                }
                if (processName.contains(name)) {
                    pids.put(Integer.valueOf(dir.getName()), processName);
                }
            } catch (IOException e) {
                // the process has ended
            }
        }
        return pids;
    }

    // The text up to the first NUL or newline.
    private static String readProcFile(File dir, String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        return text.split("[\\x00\\n]", 2)[0];
    }
}
