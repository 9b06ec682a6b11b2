// Stand-in for Android's android.os.SystemClock (stubs/): the root JVM's clock, on this machine's monotonic time.
package android.os;

public final class SystemClock {

    private SystemClock() {
    }

    /**
     * Waits ms milliseconds. An interrupt does not cut the wait short; it stays set afterwards.
     */
    public static void sleep(long ms) {
        long until = elapsedRealtime() + ms;
        boolean interrupted = false;
        for (long left = ms; left > 0; left = until - elapsedRealtime()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static long elapsedRealtime() {
        return System.nanoTime() / 1000000L;
    }
}
