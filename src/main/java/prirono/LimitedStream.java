/*
 * Caps reads from a source ChannelHandle at a byte limit, where a negative limit means no cap.
 * Each read clips maxBytes to the remaining allowance. The source ending, or the count reaching
 * the limit, applies a final state and stops watching the source. One stored handler records read
 * interest, while the fixed emptyHandler is what is registered on the source. Package-level static
 * accessors expose private fields and methods to other classes.
 */
package prirono;

import prirono.util.RingBuffer;

public final class LimitedStream extends KeyedCallbackBase implements ChannelHandle {
    private ChannelHandle source;
    private long bytesRead;
    private long limit;
    private boolean finished = false;

    private final Stoppable emptyHandler = new LimitedReadWatcher(this);
    private Stoppable handler = null;

    @Override
    public void setReadHandler(Stoppable handler1) {
        // Once the stream has ended, a new handler is ignored and the source is not watched.
        if (!this.hasEnded()) {
            if (this.handler != null && this.handler != handler1) {
                Log2.log((Object) (this.handler + "{%]5R4" + this + "{%]osd" + handler1), 5, "{%]kIw");
            }
            this.handler = handler1;
            // With no limit, installing a handler clears finished and clearing it sets finished
            // again, instead of unwatching the source.
            if (this.limit < 0)
                finished = false;
            this.watchReadable(this.source, this.emptyHandler);
        }
    }

    @Override
    public void clearReadHandler(Stoppable handler1) {
        if (handler1 != null && this.handler != handler1 && this.handler != null) {
            Log2.log((Object) ("{%]V5v" + handler1 + "{%]Eoe" + this.handler), 5, "{%]kIw");
        } else {
            this.handler = null;
            if (this.limit < 0) {
                finished = true;
            } else if (this.source.isReadInterested()) {
                this.unwatchReadable(this.source, this.emptyHandler);
            }
        }
    }

    @Override
    public int readLimited(RingBuffer dst, int maxBytes) {
        if (this.hasEnded())
            return -1;
        int rv = 0;
        if (this.limit >= 0) {
            // Example: limit 100, 90 bytes read, maxBytes 50 gives 10. A zero allowance skips the
            // source read and returns 0.
            maxBytes = (int) Math.min(this.limit - this.bytesRead, maxBytes);
        }
        if (maxBytes > 0) {
            int n = this.source.readLimited(dst, maxBytes);
            if (n < 0) {
                // The source ending early applies 40103 to a limited stream but 40001 to an
                // unlimited one.
                if (this.limit >= 0) {
                    this.applyState(40103);
                } else {
                    this.applyState(40001);
                    this.unwatchReadable(this.source, this.emptyHandler);
                }
            } else {
                this.bytesRead += n;
                // bytesRead never goes negative, so with a negative limit only the source ending
                // can end the stream.
                if (this.bytesRead == this.limit) {
                    this.applyState(40001);
                    this.unwatchReadable(this.source, this.emptyHandler);
                }
                rv = n;
            }
        }
        return rv;
    }

    @Override
    public boolean isReadInterested() {
        return this.handler != null;
    }

    public LimitedStream(Program l, ChannelHandle rs, long l2) {
        super(l);
        this.source = rs;
        this.limit = l2;
        this.attach(rs);
        this.submit(new ResetTask(this));
    }

    static boolean applyStateOf(LimitedStream x, int stateCode) {
        return x.applyState(stateCode);
    }

    static ChannelHandle sourceOf(LimitedStream x) {
        return x.source;
    }

    static void setFinished(LimitedStream x, boolean finished) {
        x.finished = finished;
    }

    static void setHandlerOf(LimitedStream x, Stoppable t) {
        x.handler = t;
    }

    static boolean isFinished(LimitedStream x) {
        return x.finished;
    }

    static Stoppable handlerOf(LimitedStream x) {
        return x.handler;
    }

    @Override
    public int read(RingBuffer dst) {
        return this.readLimited(dst, 100000);
    }

    static void unwatchReadableOf(LimitedStream x, ChannelHandle ox1, Stoppable px1) {
        x.unwatchReadable(ox1, px1);
    }
}
