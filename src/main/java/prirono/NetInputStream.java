package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * Adapts a Connection to StreamBuffer. Outgoing data is split into messages no larger than the
 * connection's count, which is fetched once and cached in blockSize.
 */
public final class NetInputStream implements StreamBuffer {

    public void attach(PacketChannel channel) {
        inner.setListener(channel);
    }

    /**
     * Stops at the first message the connection refuses and returns only the accepted bytes.
     * Example: limit 2500 with blockSize 1000 sends 1000, 1000 and 500.
     */
    public int writeChunked(byte[] buffer, int position, int limit) {
        int count = 0;
        if (blockSize == -1) {
            blockSize = inner.getSegmentSize();
        }
        // A block size of zero would never shrink remaining, so it is rejected here.
        Preconditions.checkArgument(blockSize > 0);
        int remaining = limit;
        while (remaining > 0) {
            int chunkSize = Math.min(remaining, blockSize);
            if (!inner.write(new Packet(false, buffer, position, chunkSize, false))) {
                break;
            }
            count += chunkSize;
            position += chunkSize;
            remaining -= chunkSize;
        }
        return count;
    }

    private boolean eof = false;
    private boolean finished = false;
    private int blockSize = -1;
    private Connection inner;
    private RingBuffer pending = new RingBuffer();

    /**
     * Copies up to remaining bytes, first from pending, then from newly read messages. Returns -1
     * only at end of stream with nothing copied, and 0 when no data is available yet.
     */
    public int readFrom(RingBuffer output, int remaining) {
        int count = 0;
        while (true) {
            if (!pending.isEmpty() && count < remaining) {
                count += output.appendFrom(pending, remaining - count);
            }
            if (count == remaining || eof) {
                break;
            }
            Packet received = inner.read();
            if (received == null) {
                break;
            }
            // A control message marks end of stream, but its data is still copied out on the next
            // pass before the loop stops.
            pending = new RingBuffer(received.data);
            eof = received.isControl;
        }
        return (count <= 0) ? (eof ? -1 : 0) : count;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void advance(long size) {
        inner.setDeadline(size);
    }

    public void clear() {
        inner.reset();
    }

    public int readInto(ByteReader reader, int amount) {
        if (blockSize == -1) {
            blockSize = inner.getSegmentSize();
        }
        int count = 0;
        // A block size of zero would never shrink remaining, so it is rejected here.
        Preconditions.checkArgument(blockSize > 0);
        int remaining = Math.min(reader.length(), amount);
        while (remaining > 0) {
            int chunkSize = Math.min(remaining, blockSize);
            byte[] chunk = reader.getBytes(0, chunkSize);
            if (!inner.write(new Packet(false, chunk, 0, chunk.length, false))) {
                break;
            }
            count += chunk.length;
            remaining -= chunk.length;
            // The reader advances only after the chunk is accepted, so a refused chunk stays
            // unread.
            reader.skip((long) chunk.length);
        }
        return count;
    }

    public static PacketFactory factoryFor(RPacketProtocol codec) {
        return new DelegatingFactory(codec);
    }

    public boolean hasData() {
        return inner.isOpen();
    }

    public void onTimerExpired(int timeout) {
        inner.onTimerExpired(timeout);
    }

    public boolean isReady() {
        return inner.isReady() || !pending.isEmpty() || eof;
    }

    public void onPacket(BaseLocation address) {
        inner.onPacket(address);
    }

    /**
     * Sends one empty control message as the end-of-stream marker. finished turns repeat calls
     * into no-ops.
     */
    public void close() {
        if (!finished) {
            finished = true;
            inner.write(new Packet(false, new byte[0], 0, 0, true));
        }
    }

    public int getState() {
        return inner.getState();
    }

    /**
     * Setting finished first keeps a later close from writing to the closed connection.
     */
    public void closeConnection() {
        finished = true;
        inner.close();
    }

    public void compact() {
        inner.release();
    }

    public Object setAttribute(int attrId, Object value) {
        return inner.control(attrId, value);
    }

    public void flush() {
        inner.flush();
    }

    public boolean hasSendRoom() {
        return inner.hasSendRoom();
    }

    private NetInputStream(Connection inner) {
        this.inner = inner;
    }

    NetInputStream(Connection inner, NetInputStream unused) {
        this(inner);
    }
}
