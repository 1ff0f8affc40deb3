/*
 * Sits between callers and an inner stream, holding written bytes in a fixed-size pending buffer
 * until the inner stream takes them. write and readInto feed bufferWrite and bufferWriteFrom.
 * These top up the pending buffer and send large chunks straight to the inner stream. Any
 * remainder goes either into a new buffer with the WriteFlusher task scheduled, or into a partial
 * write with this object registered as the inner stream's write handler so reload can resume it.
 * The fields buffer, pending and written carry that state between calls; written below zero means
 * no partial write is in progress.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.TextBuffer;

/**
 * Buffers writes to the inner stream and passes the buffered data on once the inner stream accepts it.
 */

public final class ByteBufferWriter extends DelegatingStream implements Reloadable {

    public ByteBufferWriter(final ChannelHandler source, final int size) {
        super(source);
        capacity = size;
        // The larger of size - 20 and three quarters of size + 1: size 1000 gives 980, size 40
        // gives 30. Writes at or above it bypass the pending buffer, and a pending buffer at or
        // above it is sent before being topped up.
        threshold = Math.max(size - 20, (size + 1) * 3 / 4);
    }

    /**
     * Appends a short state summary: the in-progress offset, the pending count, markers for no
     * buffer, closed and an active flusher, then the current write handler.
     */
    public final TextAppender describe(final TextAppender _tb) {
        if (written >= 0) _tb.appendOrNull(" written ").appendInt(written).appendOrNull("{%]RXP");
        if (pending != 0) _tb.appendOrNull(" ").appendInt(pending).appendOrNull("{%]toy");
        if (buffer == null) _tb.appendOrNull("{%]BBZ");
        if (closed) _tb.appendOrNull("{%]BK4");
        if (flusher.isScheduledActive()) _tb.appendOrNull("{%]ICU");
        if (writeHandler != null) _tb.appendOrNull("; write handler = ").appendObject(writeHandler);
        return _tb;
    }

    @Override 
    public final boolean accept(final Program dev, final RingBuffer buffer2, final Connector4 val) {
        // A write handler that is still registered is handed to Preconditions as a state failure
        // before being dropped.
        if (writeHandler != null) Preconditions.checkStateMessage(false, "{%]RCl" + this + "{%]tXv" + writeHandler);
        writeHandler = null;

        if (!hasEnded()) {
            // Detaching from the inner stream and raising written to at least 0 makes the
            // buffering paths and flushPending treat a write as in progress, so nothing more is
            // buffered while the inner accept runs with the callback wrapped in a PacketFilter.
            inner.clearWriteHandler(this);
            if (written < 0) written = 0;
            return inner.accept(dev, buffer2, new PacketFilter(this, val));
        }
        return false;
    }

    @Override 
    public final int readInto(final ByteReader source, final int maxSize) {
        final int val = bufferWriteFrom(source, maxSize);
        // Once the stream has ended the handler is cleared unconditionally, because
        // clearWriteHandler with null always clears.
        if (hasEnded()) {
            clearWriteHandler(null);
        }
        return val;
    }

    @Override 
    public final int write(final byte[] buf, final int offset2, final int length2) {
        // check overflow.
        final int len = bufferWrite(buf, offset2, length2);
        if (hasEnded()) {
            clearWriteHandler(null);
        }
        // bufferWrite counts bytes sent directly, copied and kept; a total above the request is
        // handed to Preconditions as a state failure.
        if (len > length2) {
            Preconditions.checkStateMessage(false, "{%]AB5" + offset2 + "{%]ZAT" + length2 + "{%]gLm" + len);
        }
        return len;
    }

    // non-public

    private int bufferWrite(final byte[] buf2, int offset2, int length2) {
        // Returns the number of bytes taken from buf2, sent or kept. Nothing is taken for a
        // non-positive length, while a partial write is in progress, or after the stream has
        // ended.
        int len = 0;
        if (length2 > 0 && canWrite()) {
            // Lets WriteFlusher see that the handler's reload produced output.
            flushed = true;
            if (written < 0) {
                if (!hasEnded()) {
                    if (pending == 0) {
                    } else // has pending.
                    {
                        // Example with capacity 1000 and threshold 980: 900 pending plus 50 new
                        // bytes fit and are copied in; 200 new bytes top the buffer up with 100
                        // and leave 100 for after the flush; with 990 pending there is no top-up.
                        final int avail = capacity - pending;
                        if (length2 <= avail) {
                            System.arraycopy(buf2, offset2, buffer, pending, length2);
                            pending += length2;
                            return length2;
                        } else if (pending < threshold) {
                            System.arraycopy(buf2, offset2, buffer, pending, avail);
                            len += avail;
                            offset2 += avail;
                            length2 -= avail;
                            pending += avail;
                        }
                        // If the inner stream cannot take the whole pending buffer, flushPending
                        // starts a partial write and only the bytes copied so far are reported.
                        if (!flushPending(false)) {
                            return len;
                        }
                    }
                    // There is no pending date
                    if (length2 >= threshold) {
                        // try to write as much as possible.
                        final int wrote = inner.write(buf2, offset2, length2);
                        // After a direct write of a large chunk, the counters track only what the
                        // inner stream did not take.
                        length2 -= wrote;
                        offset2 += wrote;
                        len += wrote;
                        if (length2 >= capacity) { //still too large, use user's buffer!
                            // A remainder of a full buffer or more is not copied: buffer refers to
                            // the caller's array with written as the offset into it, and reload
                            // reads that range later, after write has returned.
                            buffer = buf2;
                            pending = length2;
                            written = offset2;
                            len += pending;
                            inner.setWriteHandler(this);
                            return len;
                        }
                    }
                    // allocate buffer and wait for callback.
                    if (length2 > 0) {
                        // A remainder smaller than capacity is copied into a new buffer, and
                        // scheduleFlush schedules the flusher because pending is non-zero; e.g.
                        // 500 bytes with nothing pending and threshold 980 end up here.
                        buffer = new byte[capacity];
                        System.arraycopy(buf2, offset2, buffer, 0, length2);
                        pending = length2;
                        len += pending;
                        scheduleFlush();
                    }
                }
            }
        }
        return len;
    }

    // copies from a ByteReader directly into the buffer instead of going through a byte array
    private int bufferWriteFrom(final ByteReader src, int maxLength) {
        if (maxLength > src.available()) {
            maxLength = src.available();
        }

        int len = 0;
        if (maxLength > 0 && canWrite()) {
            flushed = true;

            if (written < 0) {
                if (!hasEnded()) {
                    if (pending == 0) {
                    } else // has pending.
                    {
                        final int avail = capacity - pending;
                        if (maxLength <= avail) {
                            // The source may deliver fewer bytes than asked, so pending advances
                            // by the actual count.
                            len = src.read(buffer, pending, maxLength);
                            pending += len;
                            return len;
                        } else if (pending < threshold) {
                            len = src.read(buffer, pending, avail);
                            maxLength -= len;
                            pending += len;
                        }
                        if (!flushPending(false)) {
                            return len;
                        }
                    }
                    // There is no pending date
                    if (maxLength >= threshold) {
                        // try to write as much as possible.
                        final int wrote = inner.readInto(src, maxLength);
                        maxLength -= wrote;
                        len += wrote;
                        if (maxLength >= capacity) { //still too large, fill a whole buffer
                            // One new buffer is filled from the source and resumed by reload from
                            // offset 0, with this registered as the inner stream's write handler.
                            buffer = new byte[capacity];
                            pending = src.read(buffer);
                            written = 0;

                            len += pending;
                            inner.setWriteHandler(this);
                            return len;
                        }
                    }
                    // allocate buffer and wait for callback.
                    if (maxLength > 0) {
                        buffer = new byte[capacity];
                        len += pending = src.read(buffer, 0, maxLength);
                        scheduleFlush();
                    }
                }
            }
        }

        return len;
    }

    /**
     * Always permits writing here; both buffering paths check it before taking any bytes.
     */
    protected boolean canWrite() {
        return true;
    }

    @Override
    public final boolean isReady2() {
        // Not ready once flush has marked the writer closed with data still pending.
        return !closed && inner.isReady2();
    }

    @Override
    public final void setWriteHandler(final Reloadable val) {
        // Ignored after the stream has ended. Replacing a different handler is logged, and the
        // flusher is scheduled so the handler's reload is called while no partial write is in
        // progress.
        if (!hasEnded()) {
            if (writeHandler != null && writeHandler != val) Log2.log(writeHandler + "{%]LPI" + this + "{%]osd" + val, 5, "{%]zNP");
            writeHandler = val;
            scheduleFlush();
        }
    }

    private void scheduleFlush() {
        // keeps the flusher scheduled while nothing is being written and data or a handler is waiting
        flusher.setScheduled(written < 0 && (pending != 0 || writeHandler != null));
    }

    private void reset() {
        // Returns to idle: no partial write, nothing pending, the buffer (possibly the caller's
        // array) dropped, detached from the inner stream, and the flusher rescheduled in case a
        // handler still waits.
        written = -1;
        pending = 0;
        buffer = null;
        inner.clearWriteHandler(this);
        scheduleFlush();
    }

    @Override
    public final void reload() {
        if (pending <= 0) {
            Preconditions.checkStateMessage(false, describe(new TextBuffer("{%]KNi" + this)).toString());
        }
        final int len = inner.write(buffer, written, pending);

        if (isInProgress()) {
            written += len;
            pending -= len;
            if (pending > 0) {
                return; // still pending
            }
            // When flush has closed the writer, the inner stream is flushed once the last pending
            // byte is out.
            if (closed) {
                inner.flush();
                written = Integer.MAX_VALUE; // written all.
            }
        }
        reset();
    }

    // writes out the pending data; returns true once nothing is pending

    private boolean flushPending(final boolean force) {
        boolean done = true;
        if (pending != 0) {
            // A partial write already owns the buffer and reload finishes it, so this reports not
            // done.
            if (written >= 0) {
                done = false;
            } else {
                // Unless forced, flushing a buffer below threshold while a handler waits is handed
                // to Preconditions as a state failure.
                if (pending < threshold && writeHandler != null && !force) {
                    Preconditions.checkStateMessage(false, "{%]sA3");
                }
                // Example: pending 700, inner takes 300 gives pending 400 and written 300, and
                // reload resumes at offset 300.
                final int avail = inner.write(buffer, 0, pending);
                if (avail == pending) {
                    pending = 0;
                    buffer = null;
                } else {
                    pending -= avail;
                    written = avail;
                    inner.setWriteHandler(this);
                    done = false;
                }
            }
        }
        return done;
    }

    @Override
    public final void clearWriteHandler(final Reloadable val) {
        // Clears when asked with null, with the current handler, or when none is set; a request
        // naming another handler is logged and the current one is kept. Setting flushed tells
        // WriteFlusher the handler acted.
        if (val == null || writeHandler == val || writeHandler == null) {
            flushed = true;
            writeHandler = null;
        } else {
            Log2.log("{%]kcY" + val + "{%]Eoe" + writeHandler, 5, "{%]zNP");
        }
    }

    @Override
    public final String toString() {
        return inner + "{%]yaj";
    }

    // -- private stuff
    private final int threshold;
    private byte[] buffer; // the pending data; may be the caller's array
    /**
     * Runs WriteFlusher.execute when scheduled; scheduleFlush switches it on and off.
     */
    private final DelayedTask flusher = new WriteFlusher(this, this, 2);
    private int written = -1; // if we have buffered date then usually 0 else -1. Can be some larger value if we just did write but didn't complete it.
    /**
     * Bytes in buffer still to send, starting at written during a partial write and at 0
     * otherwise.
     */
    private int pending;
    private final int capacity;
    /**
     * Set by flush when pending data could not be sent at once; reload then flushes the inner
     * stream after the last byte, and isReady2 reports false.
     */
    private boolean closed;
    private Reloadable writeHandler;
    /**
     * Cleared by WriteFlusher before calling the handler's reload and set again by the write paths
     * and clearWriteHandler, so the flusher can tell whether the handler made progress.
     */
    private boolean flushed;

    @Override 
    public final void flush() { // flushes the inner stream now, or marks this closed until the pending data is written
        // Dropping the handler first keeps flushPending's handler check from firing and stops the
        // flusher from calling it.
        writeHandler = null;
        final boolean flushed = flushPending(false);

        if (flushed) {
            inner.flush();
        } else {
            closed = true;
        }
    }

    // ------ regular methods

    @Override
    public Object getOption(final int type, final Object oo) {
        // option 11 forces out the pending data first
        if (type == 11) {
            // Forcing skips flushPending's handler check.
            flushPending(true);
        }
        return inner.getOption(type, oo);
    }

    @Override
    public final void onStatus(final Outcome val2) {
        // With data pending while in progress, one last attempt is made: written is raised to 0 so
        // reload sends from the buffer start, then reset discards whatever the inner stream did
        // not take, before the status is passed on.
        if (isInProgress() && pending != 0) {
            if (closed) {
                Log2.log("{%]06F\n{%]X2E" + this + "{%]xTv{%]/gi" + pending + "{%]8vK", 138, "{%]zNP");
            }
            if (written < 0) {
                written = 0;
            } // forces a write.
            reload();
            reset();
        }
        inner.onStatus(val2);
    }

    /**
     * Package-level access for WriteFlusher, which reads and changes the writer's state from its
     * own task.
     */
    static void scheduleFlushOf(final ByteBufferWriter writer) {
        writer.scheduleFlush();
    }

    static Reloadable handlerOf(final ByteBufferWriter writer) {
        return writer.writeHandler;
    }

    static void setWrittenOf(final ByteBufferWriter writer, final int written) {
        writer.written = written;
    }

    static void setFlushed(final ByteBufferWriter writer, final boolean flushed) {
        writer.flushed = flushed;
    }

    static void setHandlerOf(final ByteBufferWriter writer, final Reloadable handler) {
        writer.writeHandler = handler;
    }

    static int pendingOf(final ByteBufferWriter writer) {
        return writer.pending;
    }

    static void setPendingOf(final ByteBufferWriter writer, final int pending) {
        writer.pending = pending;
    }

    static boolean flushPendingOf(final ByteBufferWriter writer, final boolean force) {
        return writer.flushPending(force);
    }

    static int writtenOf(final ByteBufferWriter writer) {
        return writer.written;
    }

    static boolean isFlushed(final ByteBufferWriter writer) {
        return writer.flushed;
    }

    static int capacityOf(final ByteBufferWriter writer) {
        return writer.capacity;
    }

    static void setBufferOf(final ByteBufferWriter writer, final byte[] buffer) {
        writer.buffer = buffer;
    }

    static void setClosedOf(final ByteBufferWriter writer, final boolean closed) {
        writer.closed = closed;
    }

    static byte[] bufferOf(final ByteBufferWriter writer) {
        return writer.buffer;
    }

    static boolean closedOf(final ByteBufferWriter writer) {
        return writer.closed;
    }

}
