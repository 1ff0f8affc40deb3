package prirono;

import prirono.util.RingBuffer;

public class NextAddressConnectTask implements Runnable {

    /**
     * Tries the next resolved address unless the socket is already done; when none remain, the
     * socket fails with 40017. Each attempt gets a fresh TCP endpoint on the configured port.
     */
    public void run() {
        if (!socket.hasEnded()) {
            IpAddress address = resolver.nextAddress();
            if (address == null) {
                socket.applyState(40017);
            } else {
                TcpEndpoint method = new TcpEndpoint(new HostPort2(address, config.getPort()));
                socket.setRouteNode(new HttpEndpoint(method, owner.path, owner, owner.attributes));
                HttpEndpoint.dispatch(owner, socket, method, ConnectionType.DIRECT, buffer);
            }
        }
    }

    final HttpEndpoint owner;
    private final DigestSessionHandler socket;
    private final SourceList resolver;
    private final HostPort config;
    private final RingBuffer buffer;

    NextAddressConnectTask(HttpEndpoint owner, DigestSessionHandler socket, SourceList resolver, HostPort config, RingBuffer buffer) {
        this.owner = owner;
        this.socket = socket;
        this.resolver = resolver;
        this.config = config;
        this.buffer = buffer;
    }
}
