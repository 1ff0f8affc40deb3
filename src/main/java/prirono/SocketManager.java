package prirono;

import java.net.SocketException;

import prirono.util.xml.AbstractXmlNode;

/**
 * Opens the client's UDP transports. A transport asked for port 0 is bound to the client port;
 * dispose closes every transport opened here.
 */
public final class SocketManager implements SocketFactory {

    private final CloseableListenerSet transports = new CloseableListenerSet();
    final AbstractXmlNode config;
    private final int clientPort;

    public SocketManager(final AbstractXmlNode config, final int clientPort) {
        this.config = config;
        this.clientPort = clientPort;
    }

    @Override
    public Tunnel open(final HostPort2 port, final boolean specific) throws SocketException {
        final HostPort2 local = port.getPort() == 0 ? new HostPort2(port.getAddress(), clientPort) : port;
        return new UdpTransport(transports, local, specific);
    }

    @Override
    public void dispose() {
        transports.close();
    }
}
