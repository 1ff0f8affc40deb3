package prirono;

/**
 * Checked exception with no message or cause.
 */
public final class PrironoException extends Exception {
    public PrironoException() {
    }
}
