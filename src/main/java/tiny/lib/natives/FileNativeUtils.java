package tiny.lib.natives;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File facts as lstat(2) gives them, read through java.nio.
 */
public final class FileNativeUtils {
    private static final int S_IFMT = 0170000;
    private static final int S_IFDIR = 0040000;
    private static final int S_IFLNK = 0120000;

    private FileNativeUtils() {
    }

    /**
     * st_mode (type and permission bits) of the file itself, a link not followed; 0 when the file
     * can't be read.
     */
    public static int getMode(File file) {
        try {
            return (Integer) Files.getAttribute(file.toPath(), "unix:mode", LinkOption.NOFOLLOW_LINKS);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isDIR(int mode) {
        return (mode & S_IFMT) == S_IFDIR;
    }

    public static boolean isLNK(int mode) {
        return (mode & S_IFMT) == S_IFLNK;
    }

    /**
     * Bytes of all files under path, links not followed. Entries that can't be read count 0.
     */
    public static long getDirSize(String path) {
        final long[] size = {0L};
        try {
            Files.walkFileTree(Paths.get(path), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    size[0] += attrs.size();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // nothing more to count
        }
        return size[0];
    }
}
