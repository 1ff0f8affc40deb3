package prirono;

import prirono.sysinfo.SystemInfo;
import prirono.util.BooleanFlag;

/**
 * Logs a fatal throwable, reports it from a new thread and exits.
 */
public final class ErrorReporter {
    private static final BooleanFlag limiter = new BooleanFlag(false);
    private static final ThrowingTask fallbackHandler = new ErrorReportTask();

    /**
     * Logs the throwable. If limiter.allow(true) is true, it returns at once. Otherwise it
     * launches the report thread and exits with 0 after 30 seconds, or immediately if a step
     * throws.
     */
    public void report(ManagedThread t, Throwable a1) {
        ManagedThread reporter = null;
        try {
            Log2.log(a1, "{%]ZZB", CodedException.codeOf(a1), "{%]Z4h");
            if (limiter.getAndSet(true)) {
                return;
            } else if (a1 instanceof OutOfMemoryError) {
                Log2.log((Object) SystemInfo.describeSystem(), 15, "{%]Z4h");
            }
            (reporter = new ManagedThread("{%]2UW", fallbackHandler)).start();
        } catch (Throwable x) {
            SystemClock3.exit(0);
        }
        reporter.sleepFor(30000);
        SystemClock3.exit(0);
    }
}
