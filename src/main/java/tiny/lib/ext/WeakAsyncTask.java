/*
 * Holds a weak reference to a context-like object and runs blocks on ThreadAssertions' background
 * thread. The referent is passed to a block only while LifecycleUtils.isAlive accepts it;
 * otherwise the block is skipped and the future yields null.
 */
package tiny.lib.ext;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import tiny.lib.ext.core.app.ThreadAssertions;

public final class WeakAsyncTask<T> implements WeakContextHolder<T> {
    private final WeakReference<T> ctx;

    public WeakAsyncTask(WeakReference<T> ctx) {
        this.ctx = ctx;
    }

    @Override
    public WeakReference<T> getReference() {
        return this.ctx;
    }

    public boolean isAlive() {
        return WeakContextHolder.LifecycleUtils.isAlive(this);
    }

    public final Future<Object> runAsync(final Function1<? super T, ? extends Object> block) {
        return ThreadAssertions.Companion.getInstance().runAsyncInBgThread(new Function0<Object>() {
            @Override
            public final Object invoke() {
                // The liveness check and the later get() are separate reads, because the referent
                // can be cleared between them; that is why ref is checked for null again.
                boolean alive = WeakAsyncTask.this.isAlive();
                Object result = null;
                if (alive) {
                    T ref = WeakAsyncTask.this.getReference().get();
                    if (ref != null) {
                        result = block.invoke(ref);
                    }
                }
                return result;
            }
        });
    }
}
