package prirono;

/**
 * Runs on its own thread after a fatal error: stops the log, so what was logged so far is written
 * out before the process exits.
 */
final class ErrorReportTask implements ThrowingTask {
    @Override
    public void run() {
        Log2.stop();
    }
}
