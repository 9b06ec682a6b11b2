/*
 * A single cached thread pool for the whole process, made when the class loads and handed out by
 * get. The pool reuses idle threads and adds new ones as work arrives.
 */
package tiny.lib.core.async.pool.executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's shared pool for background work (daemon threads).
 */
public final class BackgroundExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BackgroundExecutor");
            // Daemon threads do not keep the JVM from exiting while work is queued or running.
            t.setDaemon(true);
            return t;
        }
    });

    private BackgroundExecutor() {
    }

    public static ExecutorService get() {
        return executor;
    }
}
