/*
 * Opens the DiskLruCache that holds profile icon bitmaps, as a no-argument function that
 * ProfileIconCache wraps in a lazy value so the cache is opened on first use rather than at class
 * load.
 */
package fennevio.apps.switchme.profile;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;

import tiny.lib.ext.UnitsKt;
import tiny.lib.ext.core.app.ThreadAssertions;

final class DiskCacheFactory extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final DiskCacheFactory INSTANCE = new DiskCacheFactory();

    DiskCacheFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        return this.createDiskCache();
    }

    public final DiskLruCache createDiskCache() {
        try {
            // getExternalCacheDir returns null when external storage is unavailable, so the
            // app-private cache directory is the fallback; either way the entries live in its
            // "picons" subdirectory.
            File cacheDir = ThreadAssertions.context.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = ThreadAssertions.context.getCacheDir();
            }
            // App version 1 and one value per entry, so each key maps to a single PNG stream; the
            // size cap is 20 megabytes converted to bytes.
            return DiskLruCache.open(new File(cacheDir, "picons"), 1, 1, UnitsKt.megabytesToBytes(20));
        } catch (Throwable t) {
            // Any failure, including the IOException from open, leaves invoke unchecked, so it
            // surfaces from the lazy getValue call in ProfileIconCache.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
