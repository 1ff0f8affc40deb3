package prirono;

/**
 * A {@link prirono.util.Tag} with a timestamp.
 */
public final class TimedEntry {
    prirono.util.Tag collector;
    long timestamp;

    /**
     * A plain holder whose fields stay mutable within the package.
     */
    public TimedEntry(prirono.util.Tag collector, long timestamp) {
        this.collector = collector;
        this.timestamp = timestamp;
    }

}
