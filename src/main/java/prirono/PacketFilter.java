package prirono;

import prirono.util.RingBuffer;

/**
 * Receives the inner stream of a {@link ByteBufferWriter} once it has moved to another program,
 * and hands the connector a buffering writer of the same size over it, carrying the data the old
 * writer still held.
 */
public class PacketFilter implements Connector4 {
    final ByteBufferWriter source;
    private final Connector4 target;

    PacketFilter(ByteBufferWriter source, Connector4 target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public void accept(RingBuffer input, ChannelHandler transport) {
        ByteBufferWriter next = new ByteBufferWriter(transport, ByteBufferWriter.capacityOf(this.source));
        int pending = ByteBufferWriter.pendingOf(this.source);
        // The old writer stopped buffering before the move, so its pending bytes start at written.
        if (pending > 0) {
            next.write(ByteBufferWriter.bufferOf(this.source), Math.max(ByteBufferWriter.writtenOf(this.source), 0), pending);
            ByteBufferWriter.setPendingOf(this.source, 0);
        }
        this.target.accept(input, next);
    }
}
