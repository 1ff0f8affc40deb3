/*
 * Maps every read and write onto readInto with a byte cap: no cap for ByteReader reads, 100000
 * bytes for RingBuffer reads, and len for writes, which first wrap the array slice in a
 * RingBuffer. Subclasses supply onFinish.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

public abstract class AbstractReader extends ConnectionHolder implements ChannelHandler {
    @Override
    public final int read(ByteReader buf) {
        return this.readInto(buf, Integer.MAX_VALUE);
    }

    @Override
    public final void flush() {
        // onFinish runs only while the task is still in progress; interest is re-registered either
        // way.
        if (this.isInProgress())
            this.onFinish();
        this.updateInterest(interestOps);
    }

    @Override
    public boolean isReady2() {
        return false;
    }

    @Override
    public boolean accept(Program l, RingBuffer b, Connector4 onEnd) {
        Log2.log((Object) ("{%]RCl" + this + "{%]dzd" + l), 5, "{%]ZSx");
        // Refuses every connection: accept logs, applies state 40025 and returns false.
        this.applyState(40025);
        return false;
    }

    @Override
    public int write(byte[] arr, int off, int len) {
        RingBuffer buf2 = new RingBuffer(arr, off, len);
        return this.readInto((ByteReader) buf2, len);
    }

    public AbstractReader(Program l) {
        super(l);
    }

    @Override
    public final int read(RingBuffer buf) {
        return this.readInto(buf, 100000);
    }

    /**
     * Called on flush while the channel is closed
     */
    protected abstract void onFinish();
}
