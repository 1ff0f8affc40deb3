package prirono;

import prirono.util.RingBuffer;

/**
 * Read handler installed by {@link ConnectionPump} on a channel that would block: each time the
 * channel is readable it is drained again, until it ends or is ready.
 */
final class CompletionCallback implements Stoppable {
    final ChannelHandler target;
    private final RingBuffer in;

    CompletionCallback(ChannelHandler target, RingBuffer in) {
        this.target = target;
        this.in = in;
    }

    @Override
    public void onReadyToRead() {
        // Waits for the next read while the drain stopped at a zero read.
        if (!ConnectionPump.drainNow(target, in) && !target.hasEnded())
            target.setReadHandler(this);
    }
}
