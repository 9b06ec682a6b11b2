/*
 * Wraps the given value in a new WeakReference, which the async helpers hold in place of a strong
 * reference.
 */
package tiny.lib.ext;

import java.lang.ref.WeakReference;

public final class WeakRefsKt {
    public static final <T> WeakReference<T> weakRef(T ctx) {
        return new WeakReference<>(ctx);
    }
}
