package prirono;

import prirono.util.RingBuffer;

public class PacketStreamMoveListener implements Checkable {
    final BufferedPacketStream connection;
    private final Connector4 handler;
    private final RingBuffer data;

    @Override
    public void onResult(PeerHandler peer) {
        // Each peer gets its own BufferedPacketStream over the shared connection. The stream is
        // then handed, with the stored data, to the handler.
        BufferedPacketStream stream = new BufferedPacketStream(peer, this.connection, null);
        this.handler.accept(this.data, stream);
    }

    @Override
    public boolean isReady6() {
        // True when the handler is null or closed.
        return CompletableChannel.isNullOrClosed(this.handler);
    }

    PacketStreamMoveListener(BufferedPacketStream connection, Connector4 handler, RingBuffer data) {
        this.connection = connection;
        this.handler = handler;
        this.data = data;
    }
}
