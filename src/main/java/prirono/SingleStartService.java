package prirono;

/**
 * Runs doStart on the first start call only; later calls do nothing.
 */
public abstract class SingleStartService implements Startable {
    private boolean started;

    @Override
    public final void start() {
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        doStart();
    }

    protected abstract void doStart();
}
