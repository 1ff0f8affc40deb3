package prirono;

import java.io.IOException;

/**
 * Thrown when a selector, or a channel's link to it, is already closed.
 */
public final class SelectorClosedException extends IOException {
    public SelectorClosedException() {
        super("selector closed");
    }
}
