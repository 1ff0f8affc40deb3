package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * Reader over a sink buffer. It may also accept writes into a source buffer up to bufferLimit.
 */
public final class BufferBackedStream extends AbstractReader {

    @Override
    protected void signalReady() {
        this.flusher.schedule();
    }

    public BufferBackedStream(final Program transport, final RingBuffer inbuilt, final ByteReader input) {
        super(transport);
        this.source = inbuilt;
        this.sink = input;
    }

    public BufferBackedStream(final Program ctx,
            final ByteReader input,
            final boolean newlyCreated) {
        // No source buffer and a limit of 0, so readInto always returns 0. Reads end with -1 once
        // drained only if newlyCreated was true.
        this(ctx, null, input);
        this.bufferLimit = 0;
        this.closeWhenEmpty = newlyCreated;
    }

    @Override
    protected void onFinish() {
        // Only a stream whose source and sink are the same buffer closes when empty. A reader
        // already waiting on an empty buffer is flushed so it sees the end.
        if (this.source == this.sink) {
            this.closeWhenEmpty = true;
            if (this.sink.isEmpty() && this.isWaiting()) {
                this.signalReady();
            }
        }
    }

    static ByteReader sinkOf(BufferBackedStream b) {
        return b.sink;
    }

    @Override
    public int readLimited(final RingBuffer buffer, final int bytes) {
        int i = 0;
        if (bytes > 0) {
            this.readRequested = true;
            if (this.sink.isEmpty()) {
                if (this.closeWhenEmpty) {
                    i = -1;
                }
            } else {
                i = buffer.appendFrom(this.sink, bytes);
            }
        }
        return i;
    }

    @Override
    public int readInto(final ByteReader stream, final int space) {
        int i = 0;
        if (space > 0 && this.source != null) {
            writeRequested = true;
            // Space is bounded by bufferLimit minus bytes held. With the 2097152 limit and 2097000
            // held, at most 152 bytes are taken.
            final int minSpace = Math.min(space, this.bufferLimit - this.source.length());
            if (minSpace > 0) {
                // A waiting reader is flushed before the first bytes land in an empty shared
                // buffer.
                if (this.source == this.sink && this.sink.isEmpty()
                        && this.isWaiting()) {
                    this.signalReady();
                }
                i = this.source.appendFrom(stream, minSpace);
            }
        }
        return i;
    }

    @Override
    public int available() {
        return 102400;
    }

    @Override
    public ContainerNode getLocal() {
        return this.defaultUr;
    }

    @Override
    public Object getOption(final int key,
            final Object defaultValue) {
        return null;
    }

    static RingBuffer sourceOf(BufferBackedStream b) {
        return b.source;
    }

    @Override
    public ContainerNode getRemote() {
        return this.defaultUr;
    }

    private final RingBuffer source;
    private final ByteReader sink;
    public int bufferLimit = 0x200000; // 2 MB.
    public boolean closeWhenEmpty;
    private final DelayedTask flusher = new ConditionWaiter(
            this, this);
    public final ContainerNode defaultUr = NullStream.NULL_STREAM;
}
