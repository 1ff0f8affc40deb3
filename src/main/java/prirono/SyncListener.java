package prirono;

/**
 * Waits on the server time for an OctoTimeSource and marks the source synced once that time can
 * be used.
 */
final class SyncListener implements ScheduledTask {
    final OctoTimeSource owner;

    SyncListener(OctoTimeSource owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        OctoTimeSource.finishSync(owner);
    }
}
