package prirono;

import java.io.IOException;

/**
 * Thrown when a channel is used after it has been closed.
 */
public final class ChannelClosedException extends IOException {
    public ChannelClosedException() {
        super("channel closed");
    }
}
