/*
 * Keeps a weak reference to the activity most recently created or resumed, fed by these lifecycle
 * callbacks, so static helpers such as Dialogs can reach the foreground activity without keeping
 * it alive.
 */
package tiny.lib.misc.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity in front; App.init registers its callbacks.
 */
public final class ActivityHelper {
    private static WeakReference<Activity> current = new WeakReference<>(null);

    /**
     * Both creation and resumption set current, so returning to an older activity makes it current
     * again.
     */
    public static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            current = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            current = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed activity is the tracked one; destroying an activity
            // in the background leaves the front one in place.
            if (current.get() == activity) {
                current = new WeakReference<>(null);
            }
        }
    };

    private ActivityHelper() {
    }

    /**
     * Null before any activity is created, after the tracked one is destroyed, or once it has been
     * collected.
     */
    public static Activity getCurrentActivity() {
        return current.get();
    }
}
