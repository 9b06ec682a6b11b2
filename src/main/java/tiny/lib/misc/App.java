package tiny.lib.misc;

import android.app.Application;
import android.content.Context;

import tiny.lib.ext.core.app.ThreadAssertions;
import tiny.lib.misc.app.ActivityHelper;

/**
 * The application context for the static helpers; the app's Application hands itself to init in onCreate.
 */
public final class App {
    private static Context context;

    private App() {
    }

    public static void init(Application application) {
        context = application;
        ThreadAssertions.context = application;
        application.registerActivityLifecycleCallbacks(ActivityHelper.callbacks);
    }

    public static Context getContext() {
        return context;
    }

    public static String getString(int resId, Object... args) {
        return context.getString(resId, args);
    }
}
