package prirono;

/**
 * Thrown when a time sync has too few usable samples to estimate from; the message names the sync.
 */
public final class ProtocolException2 extends Exception {
    ProtocolException2(TimeSync sync) {
        super(String.valueOf(sync));
    }
}
