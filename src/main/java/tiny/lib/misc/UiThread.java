/*
 * Static helpers that post work to the main looper and reach the application context kept by App.
 */
package tiny.lib.misc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * The main thread: posts work to it and gives the application context.
 */
public final class UiThread {
    private UiThread() {
    }

    public static Thread mainThread() {
        return Looper.getMainLooper().getThread();
    }

    public static void post(Runnable r) {
        // A new Handler on the main looper for each call lets any thread post; posted runnables
        // run in queue order on the main thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

    public static void runDelayed(Runnable r, long delayMillis) {
        postDelayed(r, delayMillis);
    }

    /**
     * These return null before App.init has run, and getString and startService then throw
     * NullPointerException.
     */
    public static Context getContext() {
        return App.getContext();
    }

    public static String getString(int resId) {
        return App.getContext().getString(resId);
    }

    public static void startService(Intent intent) {
        App.getContext().startService(intent);
    }
}
