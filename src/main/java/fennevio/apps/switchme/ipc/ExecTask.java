/*
 * Runs one external command on a pool thread for ProcessUtils.runCommand, which reads the Integer
 * result through a Future.
 */
package fennevio.apps.switchme.ipc;

import java.util.concurrent.Callable;

import tiny.lib.log.Logger;

final class ExecTask<V> implements Callable<Integer> {
    private final String[] command;

    @Override
    public Integer call() {
        return execute();
    }

    public final int execute() {
        try {
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            // The process's own exit code is ignored. A result of 0 means only that the process
            // ended; any Throwable from exec or waitFor is logged and becomes -1.
            process.destroy();
            return 0;
        } catch (Throwable th) {
            Logger.exception("ProcessUtils", th, new Object[0]);
            return -1;
        }
    }

    ExecTask(String[] command) {
        this.command = command;
    }
}
