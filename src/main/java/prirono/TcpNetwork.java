package prirono;

import prirono.util.ByteReader;

/**
 * open starts a stream to a remote, create builds a listener for an endpoint, and connect
 * completes a future with a connection.
 */
public interface TcpNetwork
{
    public abstract ResultFuture open(ConnectionContext transport,
                                      HostPort remote,
                                      ByteReader reader);

    public abstract Listener2 create(ConnectionContext transport,
                                     TcpEndpoint endpoint);

    public abstract void connect(HostPort2 address,
                                 boolean flag,
                                 TcpEndpoint endpoint,
                                 ResultFuture future);
}
