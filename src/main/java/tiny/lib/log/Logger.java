/*
 * Each public call pairs one of five level flags with an android.util.Log priority and hands both
 * to write. write drops the line when the flag is off, otherwise formats it, adds any stack trace
 * and prints it. setLevel derives every flag from one threshold, and the class applies LEVEL_DEBUG
 * when it loads, so trace and verbose lines stay off until a caller lowers the level. Several
 * method names route to the same level and differ only in name.
 */
package tiny.lib.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Leveled log. In the app lines go to android.util.Log; in the root process, where no Android
 * runtime exists, they go to System.err (System.out carries the command replies there).
 */
public final class Logger {
    /**
     * Lower numbers are more verbose; setLevel lets a level through when the threshold is at most
     * that level's number, so LEVEL_TRACE passes every line.
     */
    public static final int LEVEL_TRACE = 5;
    public static final int LEVEL_DEBUG = 10;
    public static final int LEVEL_INFO = 20;
    public static final int LEVEL_WARN = 30;
    public static final int LEVEL_ERROR = 40;

    /** Tag of the calls that give none. */
    public static String tag = "Logger";

    /**
     * setLevel writes each group of aliases in one chained assignment, so they agree after it.
     * write reads only the logging* flags, so setting another alias directly changes nothing that
     * write checks.
     */
    public static boolean loggingTrace;
    public static boolean loggingDebug;
    public static boolean loggingInfo;
    public static boolean loggingWarn;
    public static boolean loggingError;
    public static boolean enabled;
    public static boolean DEBUG;
    public static boolean isDebug;
    public static boolean isDebugEnabled;
    public static boolean isTraceEnabled;

    /**
     * Declared after tag, and Java runs static initializers in text order, so hasAndroidLog sees
     * tag already set.
     */
    private static final boolean ANDROID = hasAndroidLog();

    static {
        // This block sits after the flag fields, which have no initializers of their own, so the
        // level it sets is the one the class starts with.
        setLevel(LEVEL_DEBUG);
    }

    private Logger() {
    }

    /** Lines below this level are dropped. */
    public static void setLevel(int level) {
        // Example: setLevel(20) turns trace and debug off and info, warn and error on; any level
        // above 40 turns every flag off, enabled included.
        loggingTrace = isTraceEnabled = level <= LEVEL_TRACE;
        loggingDebug = DEBUG = isDebug = isDebugEnabled = level <= LEVEL_DEBUG;
        loggingInfo = level <= LEVEL_INFO;
        loggingWarn = level <= LEVEL_WARN;
        loggingError = enabled = level <= LEVEL_ERROR;
    }

    public static void trace(String tag, String format, Object... args) {
        write(loggingTrace, Log.VERBOSE, tag, format, null, args);
    }

    public static void trace(String tag, String format, Throwable t, Object... args) {
        write(loggingTrace, Log.VERBOSE, tag, format, t, args);
    }

    /**
     * Gated by the trace flag, so it prints nothing at the default level.
     */
    public static void verbose(String message) {
        write(loggingTrace, Log.VERBOSE, tag, message, null);
    }

    public static void debug(String message) {
        write(loggingDebug, Log.DEBUG, tag, message, null);
    }

    public static void debug(String tag, String format, Object... args) {
        write(loggingDebug, Log.DEBUG, tag, format, null, args);
    }

    public static void debug(String tag, String format, Throwable t, Object... args) {
        write(loggingDebug, Log.DEBUG, tag, format, t, args);
    }

    public static void debugf(String tag, String format, Object... args) {
        write(loggingDebug, Log.DEBUG, tag, format, null, args);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        write(loggingDebug, Log.DEBUG, tag, format, null, args);
    }

    public static void debugMessage(String tag, String message) {
        write(loggingDebug, Log.DEBUG, tag, message, null);
    }

    public static void log(String tag, String format, Object... args) {
        write(loggingDebug, Log.DEBUG, tag, format, null, args);
    }

    /**
     * Uses the static tag field as it stands at the moment of the call.
     */
    public static void info(String format, Object... args) {
        write(loggingInfo, Log.INFO, tag, format, null, args);
    }

    public static void info(String tag, String format, Object... args) {
        write(loggingInfo, Log.INFO, tag, format, null, args);
    }

    public static void infof(String tag, String format, Object... args) {
        write(loggingInfo, Log.INFO, tag, format, null, args);
    }

    public static void warn(String tag, String format, Object... args) {
        write(loggingWarn, Log.WARN, tag, format, null, args);
    }

    public static void warnf(String tag, String format, Object... args) {
        write(loggingWarn, Log.WARN, tag, format, null, args);
    }

    public static void warning(String tag, String format, Object... args) {
        write(loggingWarn, Log.WARN, tag, format, null, args);
    }

    public static void error(String tag, Throwable t) {
        write(loggingError, Log.ERROR, tag, "Error", t);
    }

    public static void error(String tag, String format, Object... args) {
        write(loggingError, Log.ERROR, tag, format, null, args);
    }

    public static void error(String tag, String format, Throwable t, Object... args) {
        write(loggingError, Log.ERROR, tag, format, t, args);
    }

    public static void exception(String tag, String message, Throwable t) {
        write(loggingError, Log.ERROR, tag, message, t);
    }

    public static void exception(String tag, Throwable t, Object... args) {
        write(loggingError, Log.ERROR, tag, "Exception", t);
    }

    public static void logException(String tag, Throwable t, Object... args) {
        write(loggingError, Log.ERROR, tag, "Exception", t);
    }

    /** The format is applied only when arguments are given, so a '%' in a plain message stays. */
    private static void write(boolean on, int priority, String tag, String format, Throwable t, Object... args) {
        if (!on) {
            return;
        }
        // With no arguments a null format prints as "null"; with arguments, a format that does not
        // fit them throws from String.format to the caller.
        String message = args == null || args.length == 0 ? String.valueOf(format) : String.format(format, args);
        if (t != null) {
            StringWriter trace = new StringWriter();
            // The whole stack trace, causes included, follows a newline inside the same message,
            // so one print carries it.
            t.printStackTrace(new PrintWriter(trace));
            message += '\n' + trace.toString();
        }
        if (ANDROID) {
            Log.println(priority, tag, message);
        } else {
            // The letter index is priority minus Log.VERBOSE: Log.WARN gives index 3, 'W', so the
            // output reads "W/tag: message".
            System.err.println("VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + message);
        }
    }

    // NoClassDefFoundError in the root JVM, UnsatisfiedLinkError where android.jar has no runtime.
    private static boolean hasAndroidLog() {
        try {
            // Only whether this call throws matters; its result is dropped.
            Log.isLoggable(tag, Log.DEBUG);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
