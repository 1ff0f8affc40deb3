package prirono;

/**
 * Checked exception for malformed HTTP input; the message says what was wrong.
 */
public final class PrironoException2 extends prirono.util.LocatedException {
    public PrironoException2(String message) {
        super(message);
    }
}
