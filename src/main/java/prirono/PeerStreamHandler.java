package prirono;

public class PeerStreamHandler implements Checkable
{
    final StreamPacket owner;
    private final RouteChannel pipe;

    @Override
    public void onResult(PeerHandler peer)
    {
        // Delivers a new packet stream built from the peer, this packet and the peer's outbound
        // route.
        this.pipe.accept(null, BufferedPacketStream.create(peer, this.owner, peer.getOutbound().newView()));
    }

    PeerStreamHandler(StreamPacket packet, RouteChannel channel)
    {
        this.owner = packet;
        this.pipe = channel;
    }

    @Override
    public boolean isReady6()
    {
        // Readiness is taken from the route channel.
        return !this.pipe.isDone();
    }
}
