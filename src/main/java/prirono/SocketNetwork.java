package prirono;

import java.io.IOException;
import java.net.UnknownHostException;
import prirono.util.ByteReader;

/**
 * The plain TCP network over one StreamFactory. The sockets of each program share that program's
 * TcpSelector.
 */
public final class SocketNetwork implements TcpNetwork {
    final StreamFactory streamFactory;

    public SocketNetwork(final StreamFactory streamFactory) {
        this.streamFactory = streamFactory;
    }

    /**
     * The program's selector for this network, which registers itself in the program's attributes
     * under the network; made on first use.
     */
    private synchronized TcpSelector selectorFor(final Program program) throws IOException {
        final TcpSelector selector = (TcpSelector) program.lookup(this);
        return selector != null ? selector : new TcpSelector(this, program);
    }

    /**
     * Connects to the remote host; the reader's bytes are written before the future completes. A
     * host that does not resolve fails the future with 40017.
     */
    @Override
    public ResultFuture open(final ConnectionContext transport, final HostPort remote, final ByteReader reader) {
        final HostPort2 address;
        try {
            address = HostPort2.fromHostPort(remote);
        } catch (UnknownHostException e) {
            return ResultFuture.create(transport, new TcpEndpoint(HostPort2.DEFAULT_ADDRESS, false), 40017);
        }
        final TcpEndpoint endpoint = new TcpEndpoint(address, false);
        final ResultFuture future = new ResultFuture(transport, endpoint, reader);
        connect(null, false, endpoint, future);
        return future;
    }

    /**
     * Listens on the endpoint's address; accepted connections go to the returned channel. A
     * socket that cannot listen fails the channel with 40102.
     */
    @Override
    public Listener2 create(final ConnectionContext transport, final TcpEndpoint endpoint) {
        final RouteChannel server = new RouteChannel(transport, endpoint);
        try {
            final ListeningSocket socket = selectorFor(transport.config).listen(endpoint.address, endpoint.reuseAddress);
            new ServerAcceptTask(server, socket, "accept").start();
        } catch (IOException e) {
            server.failWithMessage(40102, e.getMessage());
        }
        return server;
    }

    /**
     * Connects to the endpoint, from the local address when one is given (reusing it as the flag
     * says), and completes the future with the connection; 40102 when no selector can be made.
     */
    @Override
    public void connect(final HostPort2 local, final boolean reuse, final TcpEndpoint endpoint, final ResultFuture future) {
        final Program program = future.config.config;
        try {
            new TcpConnectWorker(this, program, "connecter", local, selectorFor(program), reuse, endpoint, future).start();
        } catch (IOException e) {
            future.reportError(40102);
        }
    }
}
