package fennevio.apps.switchme.ipc;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies, moves and deletes the data folders. Links are copied as links (never followed), and
 * copies keep owner, mode and times.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies src's tree into dst, merging into folders that already exist.
     */
    public static void copyDir(File src, File dst) throws IOException {
        final Path from = src.toPath();
        final Path to = dst.toPath();
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path target = to.resolve(from.relativize(dir));
                if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    copyMeta(dir.toFile(), target.toFile());
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                copyFile(file.toFile(), to.resolve(from.relativize(file)).toFile());
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                // Adding the entries changed the copy's time.
                Files.setLastModifiedTime(to.resolve(from.relativize(dir)), Files.getLastModifiedTime(dir));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void copyFile(File src, File dst) throws IOException {
        Files.createDirectories(dst.toPath().getParent());
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Makes dst as src without its entries: for a folder, an empty folder of the same owner, mode
     * and times.
     */
    public static void copyMeta(File src, File dst) throws IOException {
        Files.createDirectories(dst.toPath().getParent());
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
    }

    public static void move(File src, File dst) throws IOException {
        Files.move(src.toPath(), dst.toPath());
    }

    /**
     * Deletes file and, for a folder, everything under it; a link is deleted, not followed. A
     * missing file is no error.
     */
    public static void deleteRecursive(File file) throws IOException {
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
