/*
 * Connects a stream request to a peer route on the context's SocketSystem. It rebinds the
 * request's transport with limitedFlow. If a listener is already registered for that address, it
 * takes the listener out of the map, points it at the callback route and runs it; otherwise it
 * builds a new PeerLinkAcceptor. Either way, a RouteDetachRequest for the acceptor is then
 * dispatched on the callback's timer.
 */
package prirono;

public class FetchTask implements Runnable {

    @Override
    public void run() {
        final SocketSystem manager = context.owner;
        ChannelAddress address = request.transport.rebind(Transformer2.limitedFlow);
        final PeerLinkAcceptor connecter;
        if (manager.listeners.containsKey(address)) {
            if (manager.config.logEnabled) {
                Log2.log("{%]/N3" + address, 15, "{%]lAT");
            }
            // Removing the entry means a registered listener serves only one request.
            connecter = (PeerLinkAcceptor) manager.listeners.remove(address);
            PeerLinkAcceptor.setRoute(connecter, callback);
            connecter.run();
        } else {
            connecter = new PeerLinkAcceptor(context, address, callback, null);
            if (manager.config.logEnabled) {
                Log2.log("{%]tKH" + request.transport, 15, "{%]lAT");
            }
        }
        callback.dispatch(callback.timer, new RouteDetachRequest(this, connecter, callback));
    }

    FetchTask(final ConnectionContext context3, final OctoStreamProtocol streamRequest,
            final PeerRoute callback) {
        this.context = context3;
        this.request = streamRequest;
        this.callback = callback;
    }

    private final ConnectionContext context;
    private final OctoStreamProtocol request;
    private final PeerRoute callback;
}
