/*
 * Runs a block on an executor while holding its Context only through a weak reference, so a
 * pending task does not keep the context alive. When the referent has been collected before the
 * task starts, the block is skipped and the future yields null. In the $default variant, bit 0 of
 * the mask picks the shared background executor from ThreadAssertions in place of the one passed
 * in.
 */
package tiny.lib.ext;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;
import tiny.lib.ext.core.app.ThreadAssertions;

public final class AsyncKt {
    // an already completed future without a result
    private static final Future<Object> emptyFuture = new Future<Object>() {
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public Object get() {
            return null;
        }

        @Override
        public Object get(long timeout, TimeUnit unit) {
            return null;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }
    };

    // bit 0 of the mask selects the shared background executor
    public static Future runAsync$default(Context receiver, ExecutorService executor, Function1 block, int mask, Object unused) {
        return runAsync(receiver, (mask & 1) != 0 ? ThreadAssertions.Companion.getInstance().getExecutor() : executor, block);
    }

    /**
     * The referent is checked once, when the task starts. The block receives the WeakAsyncTask
     * wrapper, so long work inside it has to check the reference again itself.
     */
    public static final <C extends Context, T> Future<T> runAsync(final C receiver, final ExecutorService executor,
                                                                final Function1<? super WeakAsyncTask<C>, ? extends T> block) {
        final WeakAsyncTask<C> async = new WeakAsyncTask<>(WeakRefsKt.weakRef(receiver));
        return executor.submit(new Callable<T>() {
            @Override
            public final T call() {
                // For example, if the activity has been collected before the executor picks the
                // task up, get() on the future returns null and the block never runs.
                return async.getReference().get() != null ? block.invoke(async) : null;
            }
        });
    }
}
