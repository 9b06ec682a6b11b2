/*
 * Runs commands such as start, stop and sync on a shared thread pool, and checks whether named
 * processes are running. runCommand wraps each command in an ExecTask and waits on its Future,
 * either with no limit or with a limit in seconds. The process checks map the pid entries from
 * RootUtils.findPids to their last path segment and count exact matches that ignore case.
 * stopFramework uses waitForExit this way to confirm that system_server and zygote are gone.
 */
package fennevio.apps.switchme.ipc;

import android.os.Process;
import android.os.SystemClock;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tiny.lib.log.Logger;
import tiny.lib.natives.NativeUtils;
import tiny.lib.root.utils.RootUtils;

public final class ProcessUtils {
    private static String tag = "ProcessUtils";
    public static final ProcessUtils instance;
    /**
     * A cached pool makes new threads as needed and reuses idle ones, so a command still running
     * after a timed wait does not hold up later commands.
     */
    private static final ExecutorService executor;

    public final boolean runCommand(int timeout, String... command) {
        Intrinsics.checkNotNullParameter(command, "command");
        try {
            if (Logger.DEBUG) {
                Logger.debug(tag, "%s", new Object[]{"Executing " + Arrays.toString(command) + "..."});
            }
            Future future = executor.submit(new ExecTask(command));
            // A timeout of 0 waits without limit. Otherwise get throws TimeoutException after that
            // many seconds, and the catch below turns it into false without cancelling the task.
            if (timeout == 0) {
                Object result = future.get();
                // True only when ExecTask reported 0, meaning the process ran to its end without
                // an exception.
                if (result != null && ((Number) result).intValue() == 0) {
                    return true;
                }
            } else {
                Object result = future.get(timeout, TimeUnit.SECONDS);
                if (result != null && ((Number) result).intValue() == 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Logger.exception("ProcessUtils", e, new Object[0]);
            return false;
        }
    }

    public final boolean startFramework() {
        // wpa_supplicant is killed with SIGKILL before start. Only if start succeeded is it killed
        // again, followed by a one-second pause. The result is that of the start command.
        NativeUtils.killAll("wpa_supplicant", Process.SIGNAL_KILL);
        SystemClock.sleep(500);
        boolean runCommand = runCommand(20, "start");
        if (runCommand) {
            NativeUtils.killAll("wpa_supplicant", Process.SIGNAL_KILL);
            SystemClock.sleep(1000);
        }
        return runCommand;
    }

    public final boolean stopFramework() {
        boolean runCommand = runCommand(20, "stop");
        if (runCommand) {
            // After a successful stop, system_server and then zygote must each vanish within 10
            // seconds. If either remains, false is returned at once, and the pause and kill below
            // are skipped.
            if (!waitForExit(10, "system_server")) {
                return false;
            }
            if (!waitForExit(10, "zygote")) {
                return false;
            }
        }
        // Also reached when stop failed, so the two-second pause and the wpa_supplicant kill
        // happen in both cases.
        SystemClock.sleep(2000);
        NativeUtils.killAll("wpa_supplicant", Process.SIGNAL_KILL);
        return runCommand;
    }

    public final boolean isFrameworkRunning() {
        Map<Integer, String> zygotePids = RootUtils.findPids("zygote");
        Intrinsics.checkNotNullExpressionValue(zygotePids, "RootUtils.findPids(\"zygote\")");
        int zygoteCount = SequencesKt.count(SequencesKt.filter(SequencesKt.map(MapsKt.asSequence(zygotePids), ZygoteNames.instance), ZygoteMatcher.instance));
        Map<Integer, String> systemServerPids = RootUtils.findPids("system_server");
        Intrinsics.checkNotNullExpressionValue(systemServerPids, "RootUtils.findPids(\"system_server\")");
        int systemServerCount = SequencesKt.count(SequencesKt.filter(SequencesKt.map(MapsKt.asSequence(systemServerPids), SystemServerNames.instance), SystemServerMatcher.instance));
        // Both counts must be non-zero: one zygote with no system_server entry gives false.
        return zygoteCount != 0 && systemServerCount != 0;
    }

    public final boolean waitForExit(long timeoutSeconds, String process) {
        Intrinsics.checkNotNullParameter(process, "process");
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Whole elapsed seconds are compared, so a limit of 10 keeps polling until 10000 ms have
        // passed, and a limit of 0 skips the loop and returns false. The polls run back to back
        // with no pause.
        while ((SystemClock.elapsedRealtime() - elapsedRealtime) / 1000 < timeoutSeconds) {
            Map<Integer, String> pids = RootUtils.findPids(process);
            Intrinsics.checkNotNullExpressionValue(pids, "RootUtils.findPids(process)");
            if (SequencesKt.count(SequencesKt.filter(SequencesKt.map(MapsKt.asSequence(pids), ProcessNames.instance), new ProcessNameMatcher(process))) == 0) {
                if (Logger.DEBUG) {
                    Logger.debug(tag, "%s", new Object[]{"Process " + process + " exited."});
                }
                return true;
            }
        }
        Logger.warn(tag, "%s", new Object[]{"Process " + process + " not exited."});
        return false;
    }

    public final boolean sync() {
        return runCommand(100, "sync");
    }

    static {
        tag = "ProcessUtils";
        instance = new ProcessUtils();
        tag = "ProcessUtils";
        executor = Executors.newCachedThreadPool();
    }

    private ProcessUtils() {
    }
}
