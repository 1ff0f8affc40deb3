/*
 * Adapts a PeerHandler stream to the reader, validator and byte-source interfaces. Incoming data
 * arrives through validate, which appends to the ring buffer, adopts a replacement buffer, or
 * marks eof on empty input, and then wakes the signal. readLimited drains that buffer to callers.
 * Outgoing bytes go through readInto and write, which pass small amounts to the stream whole and
 * cap large ones at chunkSize, the stream's read limit. accept either hands the buffer straight to
 * the connector or detaches everything and moves the stream to another program. onFinish sends one
 * final empty write and marks the stream closed.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.ByteSink;
import prirono.util.RingBuffer;

public final class BufferedPacketStream extends AbstractReader implements ValueValidator, ByteSource {
    /**
     * Cleared by view; outside code reads and sets it through the static accessors at the end of
     * the class.
     */
    private boolean pendingFlush;
    private final DelayedTask signal;
    final PeerHandler stream;
    final ContainerNode inputChannel;
    final ContainerNode outputChannel;
    final int chunkSize;
    private RingBuffer buffer;
    /**
     * Set only by validate when it receives an empty source; the copy constructor carries it over.
     */
    boolean eof;
    boolean closed;

    private boolean hasDataOrEof() {
        return !this.buffer.isEmpty() || this.eof;
    }

    @Override
    public int available() {
        return this.stream.getReadLimit();
    }

    @Override
    public Object getOption(int key, final Object o) {
        // Key 14 is answered here with TRUE; every other key is forwarded to the stream.
        return (key == 14) ? Boolean.TRUE : this.stream.getAttribute(key, o);
    }

    @Override
    public boolean validate(final ByteSink source, final boolean replace, final RingBuffer replacement) {
        if (source.isEmpty()) {
            this.eof = true;
        } else if (replace && replacement != null && this.buffer.isEmpty()) {
            this.buffer = replacement;
        } else {
            this.buffer.appendFrom(source);
        }
        this.signal.runIfReady();
        return this.buffer == source;
    }

    @Override
    public boolean accept(final Program program, final RingBuffer buffer, final Connector4 connector) {
        boolean result = false;
        this.trace("{%]CwU");
        // While the reader is in progress nothing is done and false is returned.
        if (!this.isInProgress()) {
            if (this.closed) {
                Log2.log((Object) ("{%]WEK" + this + "{%]EJ7"), 5, "{%]ZSx");
                this.applyState(40025);
            } else if (this.program == program) {
                connector.accept(buffer, this);
                return true;
            } else {
                // The source, the listener and the followed stream are all released before
                // attachTo, so the old registrations cannot fire during the move; the result is
                // whatever attachTo reports.
                this.stream.clearSource((ValueValidator) this);
                this.stream.removeListener((ByteSource) this);
                this.detach(this.stream);
                this.applyState(40036);
                result = this.stream.attachTo(program, new PacketStreamMoveListener(this, connector, buffer));
            }
        }
        return result;
    }

    @Override
    public ContainerNode getLocal() {
        return this.inputChannel;
    }

    @Override
    public ContainerNode getRemote() {
        return this.outputChannel;
    }

    @Override
    public int readLimited(final RingBuffer target, final int n) {
        int appendFrom = 0;
        if (n > 0) {
            this.readRequested = true;
            // An empty buffer yields 0, or -1 once eof is set; a request of n <= 0 yields 0 and
            // does not set readRequested.
            if (this.buffer.isEmpty()) {
                if (this.eof) {
                    appendFrom = -1;
                }
            } else {
                // Copies at most what is buffered: with n = 100 and 40 bytes held, 40 are copied
                // and 40 is returned.
                appendFrom = target.appendFrom(this.buffer, Math.min(n, this.buffer.length()));
            }
        }
        return appendFrom;
    }

    @Override
    public int readInto(final ByteReader reader, final int n) {
        int n2 = 0;
        int n3 = Math.min(n, reader.length());
        // Nothing is written once closed or when there is nothing to take, and 0 is also returned
        // while the stream is not running.
        if (!this.closed && n3 > 0) {
            this.writeRequested = true;
            if (this.stream.isRunning()) {
                // With chunkSize 1024, a 1500-byte request (up to 2048) is written in one call,
                // the reader is skipped to its end, and 1500 is returned; a 5000-byte request
                // copies 1024 bytes into a fresh buffer and returns 1024, leaving the rest in the
                // reader.
                if (n3 <= this.chunkSize * 2) {
                    this.stream.write(reader, false, null);
                    reader.skip((long) reader.length());
                    n2 = n3;
                } else {
                    final RingBuffer chunk = new RingBuffer(this.chunkSize);
                    chunk.appendFrom(reader, this.chunkSize);
                    this.stream.write(chunk, true, chunk);
                    n2 = this.chunkSize;
                }
            }
        }
        return n2;
    }

    @Override
    protected void signalReady() {
        this.signal.schedule();
    }

    @Override
    public RingBuffer view() {
        // view clears pendingFlush, reschedules the signal and always returns null.
        this.pendingFlush = false;
        this.signalReady();
        return null;
    }

    static boolean hasDataOrEofOf(final BufferedPacketStream packetStream) {
        return packetStream.hasDataOrEof();
    }

    public static ChannelHandler create(final PeerHandler stream, final ContainerNode local, final ContainerNode remote) {
        final BufferedPacketStream bufferedPacketStream = new BufferedPacketStream(stream, local, remote);
        return new ByteBufferWriter(bufferedPacketStream, stream.getReadLimit());
    }

    @Override
    protected void onFinish() {
        // The closed guard ensures the end marker, an empty write flagged true, is sent only once.
        if (!this.closed) {
            this.stream.write(ByteReader.EMPTY, true, null);
            this.closed = true;
        }
    }

    @Override
    public String toString() {
        return "{%]rhN" + this.stream;
    }

    @Override
    public boolean isReady2() {
        return true;
    }

    @Override
    public int write(final byte[] array, final int n, int n2) {
        // With chunkSize 1024, n2 = 3000 is cut to 1024 bytes, while n2 = 2047 is written in full;
        // the return value is the count actually written.
        if (n2 >= this.chunkSize * 2) {
            n2 = this.chunkSize;
        }
        this.stream.write(new RingBuffer(array, n, n2), true, null);
        return n2;
    }

    private BufferedPacketStream(final PeerHandler stream, final ContainerNode local, final ContainerNode remote) {
        super(stream.getScheduler());
        // The signal is built first because validate and signalReady both rely on it.
        this.signal = new BufferedPacketSignal(this, this);
        this.stream = stream;
        this.inputChannel = local;
        this.outputChannel = remote;
        // chunkSize is fixed at the stream's read limit when the object is built.
        this.chunkSize = stream.getReadLimit();
        this.enqueueNamed(stream, "packetbase");
        this.buffer = new RingBuffer();
    }

    /**
     * Copy constructor: takes over the other instance's buffer object, its eof and closed flags
     * and its channels, but binds to the new stream.
     */
    private BufferedPacketStream(final PeerHandler stream, final BufferedPacketStream bufferedPacketStream) {
        super(stream.getScheduler());
        this.signal = new BufferedPacketSignal(this, this);
        this.stream = stream;
        this.inputChannel = bufferedPacketStream.inputChannel;
        this.outputChannel = bufferedPacketStream.outputChannel;
        this.chunkSize = bufferedPacketStream.chunkSize;
        this.buffer = bufferedPacketStream.buffer;
        this.eof = bufferedPacketStream.eof;
        this.closed = bufferedPacketStream.closed;
        this.enqueueNamed(stream, "packetbase");
    }

    /**
     * The third argument is not read; this only delegates to the copy constructor.
     */
    BufferedPacketStream(final PeerHandler stream, final BufferedPacketStream source, final BufferedPacketStream unused) {
        this(stream, source);
    }

    static boolean isPendingFlush(final BufferedPacketStream packetStream) {
        return packetStream.pendingFlush;
    }

    static void setPendingFlush(final BufferedPacketStream packetStream, final boolean pendingFlush) {
        packetStream.pendingFlush = pendingFlush;
    }
}
