package prirono;

/**
 * Rate figures of a shaped stream, in bytes per millisecond and milliseconds.
 */
public interface Metrics
{
    int count();

    int pendingCount();

    int maxCount();

    int countWhere(boolean includePending);
}
