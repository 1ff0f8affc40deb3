package prirono;

/**
 * Runs on a program just registered with the watchdog: the program claims the current period,
 * which wakes a parked watchdog thread.
 */
final class SyncedDispatch implements Runnable {
    final WatchdogThread owner;
    private final Program worker;

    SyncedDispatch(WatchdogThread owner, Program worker) {
        this.owner = owner;
        this.worker = worker;
    }

    @Override
    public void run() {
        owner.claim(worker);
    }
}
