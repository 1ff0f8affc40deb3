package prirono;

import prirono.util.RingBuffer;

/**
 * Receives the transport of a {@link SslStreamChannel} once it has moved to another program, and
 * hands the connector a channel that continues the TLS session over that transport.
 */
public class SslTransferListener implements Connector4 {
    final SslStreamChannel source;
    private final Connector4 target;

    SslTransferListener(SslStreamChannel source, Connector4 target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public void accept(RingBuffer input, ChannelHandler transport) {
        this.target.accept(input, new SslStreamChannel(this.source, transport, null));
    }
}
