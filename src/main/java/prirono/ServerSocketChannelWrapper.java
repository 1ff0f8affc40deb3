package prirono;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

/**
 * A listening TCP socket over a java.nio server channel. Each accepted connection becomes a
 * connected TcpSocketConnection.
 */
public final class ServerSocketChannelWrapper extends ChannelEndpoint implements DataSource {
    private final ServerSocketChannel channel;
    private HostPort2 proxy;
    private boolean noDelay;

    ServerSocketChannelWrapper(ServerSocketChannel channel) {
        this.channel = channel;
    }

    @Override
    AbstractSelectableChannel getChannel() {
        return channel;
    }

    /**
     * Accepts a waiting connection; null when none is waiting. The no-delay setting given to this
     * socket is passed on to the connection.
     */
    @Override
    public Transport open() throws IOException {
        final SocketChannel accepted = channel.accept();
        if (accepted == null)
            return null;
        final TcpSocketConnection connection = new TcpSocketConnection(accepted, true);
        connection.setTcpNoDelay(noDelay);
        return connection;
    }

    @Override
    public void bind(HostPort2 address, boolean reuse) throws IOException {
        channel.socket().setReuseAddress(reuse);
        channel.socket().bind(AddressUtil.toSocketAddress(address));
    }

    @Override
    public HostPort2 localAddress() {
        return AddressUtil.fromSocketAddress(channel.socket().getLocalSocketAddress());
    }

    @Override
    public void setProxy(HostPort2 proxy) {
        this.proxy = proxy;
    }

    @Override
    public HostPort2 getProxy() {
        return proxy;
    }

    @Override
    public void setTcpNoDelay2(boolean noDelay) {
        this.noDelay = noDelay;
    }
}
