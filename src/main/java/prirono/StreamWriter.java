package prirono;

import prirono.util.ByteReader;

/**
 * Writes a buffer to a channel. What the channel does not take at once is written when it is
 * writable again. With closeOnDone the writer finishes, closing the channel, once the buffer is
 * empty; otherwise it keeps running until cancelled.
 */
final class StreamWriter extends ForwardingChannel implements Reloadable {
    private final DataChannel channel;
    private final ByteReader buffer;
    private boolean closeOnDone;

    StreamWriter(final DataChannel channel, final ByteReader buffer) {
        this(channel, buffer, true);
    }

    StreamWriter(final DataChannel channel, final ByteReader buffer, final boolean closeOnDone) {
        super(channel.getScheduler());
        this.channel = channel;
        this.buffer = buffer;
        this.closeOnDone = closeOnDone;
    }

    void setCloseOnDone(final boolean closeOnDone) {
        this.closeOnDone = closeOnDone;
    }

    /**
     * Writes what the channel takes now, and waits for it to be writable while data is left.
     * Does nothing unless the writer is running.
     */
    void flush() {
        if (!isInProgress())
            return;
        channel.read(buffer);
        if (!buffer.isEmpty())
            channel.setWriteHandler(this);
        else {
            channel.clearWriteHandler(this);
            if (closeOnDone)
                applyState(40001);
        }
    }

    @Override
    public void reload() {
        flush();
    }

    /**
     * Stops writing; unsent data stays in the buffer.
     */
    void cancel() {
        applyState(40004);
    }

    @Override
    protected void begin() {
        flush();
    }

    @Override
    protected void onStop() {
        channel.clearWriteHandler(this);
        if (closeOnDone)
            channel.close();
    }
}
