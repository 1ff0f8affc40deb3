package prirono;

/**
 * Thrown when a time sync has too few usable samples to estimate from; the message names the sync.
 */
public final class TimeEstimateException extends Exception {
    TimeEstimateException(TimeSync sync) {
        super(String.valueOf(sync));
    }
}
