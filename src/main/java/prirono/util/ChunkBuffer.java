/*
 * Presents the front of a ByteReader as a ByteBuffer for a consumer, then skips whatever the
 * consumer read from it. prepare and commit must alternate, which the busy flag enforces. When
 * enough bytes are contiguous, the view wraps the reader's array directly. When a reader reporting
 * isWrapped has fewer than chunkSize bytes from head to array end, up to chunkSize bytes are
 * copied into an internal buffer of twice that size, and carried and pending track the unconsumed
 * copied bytes between calls.
 */
package prirono.util;

import java.nio.ByteBuffer;

import prirono.Preconditions;

public final class ChunkBuffer {
    private final byte[]    buffer;
    private final int       capacity;
    private ByteBuffer      view;
    /**
     * carried is where the unconsumed copied bytes start in buffer and pending is how many there
     * are; viewOffset is the view position handed out, which commit subtracts.
     */
    private int             carried, viewOffset, pending;
    private ByteReader      source;
    private boolean         busy;


    public ChunkBuffer(int chunkSize) {
        this.capacity = chunkSize;
        this.buffer = new byte[chunkSize * 2];}

    /**
     * Must follow prepare. Skips in the source exactly what the caller read from the view; for
     * example, viewOffset 10 and position 25 skip 15 bytes. In copy mode the copied window
     * advances, and otherwise the view is dropped.
     */
    public int  commit() {
        Preconditions.checkArgument(this.busy);
        this.busy = false;
        final int result = this.view.position() - this.viewOffset;
        if (this.pending > 0) {
            this.carried += result;
            this.pending -= result;
        } else
            this.view = null;
        this.source.skip(result);
        return result;}

    public ByteBuffer prepare(ByteReader input) {
        Preconditions.checkArgument(input != null);
        Preconditions.checkArgument(!this.busy);
        this.busy = true;
        this.source = input;
        // The view must never expose more bytes than the input still holds.
        if (this.view != null && input.length() < this.view.remaining()) throw new RuntimeException();

        final int inputAvail = input.length();
        final int viewAvail  = this.view != null ? this.view.remaining() : 0;

        // A view still holding a full chunk, or exactly the input's remaining bytes, is reused
        // after a byte-by-byte check that it matches the input's front.
        if (this.view != null && (viewAvail >= this.capacity || viewAvail == inputAvail)) {
            for (int i = this.view.position(), j = 0; i < this.view.limit(); i++, j++) {
                byte b = this.view.get(i);
                Preconditions.checkArgument(b == input.getByteAt(j));
            }
            this.viewOffset = this.view.position();
            return this.view;
        } else if (input.isWrapped()){
            final byte[] array = input.array();
            final int    offset = input.getHead();
            final int    length = array.length;
            // Enough contiguous bytes from head to the array's end: they are wrapped directly,
            // with no copy.
            if (length - offset >= this.capacity) {
                this.view       = ByteBuffer.wrap(array, this.viewOffset = offset, length - offset);
                return this.view;
            }
            if (this.pending <= 0) {
                this.pending = 0;
                this.carried = 0;
            } else if (this.carried > this.capacity) {
                System.arraycopy(this.buffer, this.carried, this.buffer, 0, this.pending);
                this.carried = 0;
            }
            // Tops the copy up to one chunk: with capacity 100, 250 bytes available and 30
            // pending, 70 more bytes are copied from input offset 30.
            final int toCopy = Math.min(this.capacity, inputAvail) - this.pending;
            System.arraycopy(input.getBytes(this.pending, toCopy), 0, this.buffer, this.carried + this.pending, toCopy);
            this.pending += toCopy;
            this.view = ByteBuffer.wrap(this.buffer, this.viewOffset = this.carried, this.pending);
            return this.view;
        } else {
            // Input not reporting isWrapped: its bytes from head on are wrapped directly.
            this.view = ByteBuffer.wrap(input.array(), this.viewOffset = input.getHead(), input.length());
            return view;
        }
    }
}
