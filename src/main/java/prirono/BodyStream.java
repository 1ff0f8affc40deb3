package prirono;

import prirono.util.RingBuffer;

/**
 * Reads at most the remaining content length of an {@link ServerHttpExchange}
 * from its response channel.
 */
public final class BodyStream extends SequentialTaskRunner implements ChannelHandle {
    boolean interested;
    private final ServerHttpExchange owner;
    ChannelHandle delegate;

    /**
     * Returns -1 when released, ready, or out of content. Each read is capped at the remaining
     * length; for example, 64000 requested with 1200 left reads at most 1200. End of stream, or
     * reaching zero, releases the delegate.
     */
    @Override
    public int readLimited(RingBuffer y, int i) {
        int x = -1;
        if (delegate != null && !hasEnded() && owner.contentLength != 0) {
            int len = i;
            if (len > owner.contentLength)
                len = (int) owner.contentLength;
            x = delegate.readLimited(y, len);
            if (x < 0) {
                release();
            } else {
                owner.contentLength -= x;
                if (owner.contentLength == 0) {
                    release();
                }
            }
        }
        return x;
    }

    BodyStream(ServerHttpExchange h11) {
        super(h11.executor);
        owner = h11;
        delegate = h11.response;
        setSource(delegate);
    }

    /**
     * The stream ends with its source.
     */
    private void setSource(ChannelHandle source) {
        attach(source);
    }

    /**
     * Zeroing contentLength makes later reads return -1. The delegate's handler is cleared only if
     * one was set through this stream.
     */
    private void release() {
        owner.contentLength = 0;
        if (interested)
            delegate.clearReadHandler((Stoppable) null);
        delegate = null;
    }

    @Override
    public void setReadHandler(Stoppable c) {
        if (isInProgress() && owner.contentLength != 0) {
            interested = true;
            delegate.setReadHandler(c);
        }
    }

    @Override
    public int read(RingBuffer y) {
        // The default chunk is 64000 bytes.
        return readLimited(y, 64000);
    }

    @Override
    public void clearReadHandler(Stoppable handler) {
        if (isInProgress() && owner.contentLength != 0) {
            interested = false;
            delegate.clearReadHandler(handler);
        }
    }

	@Override
	public boolean isReadInterested() {
		return interested;
	}
}
