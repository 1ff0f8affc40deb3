/*
 * Completes a ResultFuture with a BufferedPacketStream once its request handle is connected.
 */
package prirono;

public class PacketSender implements Runnable {

    final StreamPacket packet;
    private final ResultFuture future;

    @Override
    public void run() {
        // If the future has already finished, the request is dropped with NEVER_MIND. A request
        // that is not connected is handed to the future under "packetbase". Only a connected
        // request builds the stream from its route's inbound view and the packet.
        if (future.isFinished()) {
            request.onOutcome(Outcome.NEVER_MIND);
        } else if (!request.isConnected()) {
            future.dispatch(request, "packetbase");
        } else {
            final PeerHandler route = request.getRequest();
            future.complete(BufferedPacketStream.create(route, route.getInbound().newView(), packet));
        }
    }

    PacketSender(final StreamPacket streamPacket, final ResultFuture resultFuture,
            final RequestHandle decoder) {
        this.packet = streamPacket;
        this.future = resultFuture;
        this.request = decoder;
    }

    private final RequestHandle request;
}
