/*
 * Logging helpers built on Logger. The overloads that take a receiver check the matching Logger
 * level flag, then use the receiver class's simple name as the tag. The tag overloads do no flag
 * check and log the message as the single argument of a fixed "%s" pattern, adding the throwable
 * when it is non-null. The exception helpers log a throwable with "Exception: " plus its message,
 * tagged by the exception's own class name.
 */
package tiny.lib.ext;

import tiny.lib.log.Logger;

public final class LogKt {
    /**
     * For example, a call from an instance of a class named MainActivity logs under the tag
     * "MainActivity".
     */
    public static final void logTrace(Object receiver, Object message, Throwable throwable) {
        if (Logger.loggingTrace) {
            logTrace(receiver.getClass().getSimpleName(), message, throwable);
        }
    }

    public static final void logDebug(Object receiver, Object message) {
        if (Logger.loggingDebug) {
            logDebug(receiver.getClass().getSimpleName(), message);
        }
    }

    public static final void logInfo(Object receiver, Object message, Throwable throwable) {
        if (Logger.loggingInfo) {
            logInfo(receiver.getClass().getSimpleName(), message, throwable);
        }
    }

    // bit 1 of the mask drops the throwable
    public static void logError$default(Object receiver, Object message, Throwable throwable, int mask, Object unused) {
        logError(receiver, message, (mask & 2) != 0 ? null : throwable);
    }

    public static final void logError(Object receiver, Object message, Throwable throwable) {
        if (Logger.loggingError) {
            logError(receiver.getClass().getSimpleName(), message, throwable);
        }
    }

    /**
     * Passing the message as an argument keeps it from being read as the format pattern itself.
     */
    public static final void logTrace(String tag, Object message, Throwable throwable) {
        if (throwable != null) {
            Logger.trace(tag, "%s", throwable, new Object[]{message});
        } else {
            Logger.trace(tag, "%s", new Object[]{message});
        }
    }

    public static final void logDebug(String tag, Object message) {
        Logger.debug(tag, "%s", new Object[]{message});
    }

    public static final void logInfo(String tag, Object message, Throwable throwable) {
        if (throwable != null) {
            Logger.debug(tag, "%s", throwable, new Object[]{message});
        } else {
            Logger.info(tag, "%s", new Object[]{message});
        }
    }

    public static final void logError(String tag, Object message, Throwable throwable) {
        if (throwable != null) {
            Logger.error(tag, "%s", throwable, new Object[]{message});
        } else {
            Logger.error(tag, "%s", new Object[]{message});
        }
    }

    /**
     * The trace flag is checked through the receiver overload, and the tag becomes the exception
     * class name, such as "IOException".
     */
    public static final void logTraceException(Throwable receiver) {
        logTrace(receiver, "Exception: " + receiver.getMessage(), receiver);
    }

    /**
     * Checks the debug flag inline and logs under the exception's class name, with the exception
     * attached.
     */
    public static final void logDebugException(Throwable receiver) {
        if (Logger.loggingDebug) {
            Logger.debug(receiver.getClass().getSimpleName(), "%s", receiver, new Object[]{"Exception: " + receiver.getMessage()});
        }
    }
}
