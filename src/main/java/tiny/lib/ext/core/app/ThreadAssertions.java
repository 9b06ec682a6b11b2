package tiny.lib.ext.core.app;

import android.content.Context;
import android.os.Looper;
import android.preference.Preference;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kotlin.jvm.functions.Function0;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;
import tiny.lib.core.async.pool.executors.BackgroundExecutor;
import tiny.lib.misc.app.ExKtPreferenceFragment;

/**
 * Thread checks, the application context (set by tiny.lib.misc.App), the background executor and preference
 * delegates.
 */
public final class ThreadAssertions {
    public static final Companion Companion = new Companion();
    private static final ThreadAssertions instance = new ThreadAssertions();

    public static Context context;

    private ThreadAssertions() {
    }

    public static void assertUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the UI thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * Callers run on any thread and post to the UI thread, which needs its looper.
     */
    public static void assertThread() {
        if (Looper.getMainLooper() == null) {
            throw new IllegalStateException("No UI thread looper");
        }
    }

    /**
     * A Kotlin delegate for the preference whose key is the string keyRes, looked up on each read.
     */
    public static <T extends Preference> ReadOnlyProperty<ExKtPreferenceFragment, T> bindPreference(final int keyRes) {
        return new ReadOnlyProperty<ExKtPreferenceFragment, T>() {
            @SuppressWarnings("unchecked")
            @Override
            public T getValue(ExKtPreferenceFragment thisRef, KProperty<?> property) {
                return (T) thisRef.getPreferenceRoot().findPreference(thisRef.getString(keyRes));
            }
        };
    }

    public ExecutorService getExecutor() {
        return BackgroundExecutor.get();
    }

    public Future<Object> runAsyncInBgThread(final Function0<Object> block) {
        return getExecutor().submit(block::invoke);
    }

    public static final class Companion {
        private Companion() {
        }

        public ThreadAssertions getInstance() {
            return instance;
        }
    }
}
