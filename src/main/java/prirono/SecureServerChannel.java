/*
 * Listens for SSL connections on an SSL socket address. The constructor binds the inner address
 * with the PROTOCOLS values and this channel, or fails with 40110 when no SSLContext is given.
 * Each accepted connection gets a new SslSession from the shared context and a handshake handler
 * attached to this channel, and an SslAcceptTask is submitted to that handler. The acceptor set
 * through setHandler decides isDone, and onEnd checks that the ended node is the listen address's
 * inner node.
 */
package prirono;

import javax.net.ssl.SSLContext;
import prirono.util.RingBuffer;

public final class SecureServerChannel extends CompletableChannel implements Listener2 {

    static final int[] PROTOCOLS = new int[] { 32866, 32829, 5635 };

    static Connector4 acceptorOf(final SecureServerChannel s) {
        return s.acceptor;
    }

    @Override
    protected void onEnd(final ConfigNode n) {
        if (!(n.equals(descriptor.inner))) {
            final String description = descriptor.describe();
            Preconditions.checkStateMessage(false, description + "{%]zu8" + descriptor.inner + "{%]W6n" + n);
        }
    }

    @Override
    public ContainerNode getState() {
        return getDescriptor();
    }

    protected SecureServerChannel(final ConnectionContext ev, final SslSocketAddress _listenAddr, final SSLContext _ssl) {
        super(ev.config);
        descriptor = _listenAddr;
        sslContext = _ssl;
        if (_ssl == null) {
            Log2.log((Object) "{%]MSo", 143, "{%]ji/");
            failWithCode(40110);
        } else {
            PrefixBinding.bind(ev, _listenAddr.inner, SecureServerChannel.PROTOCOLS, this);
        }
    }

    @Override
    public ConfigNode getRouteInfo() {
        return getDescriptor();
    }

    @Override
    public void accept(final RingBuffer input, final ChannelHandler handler) {
        SslSession session = new SslSession(sslContext, true);
        // Bytes already read from the peer are queued into the session before the handshake
        // starts; null means there are none.
        if (input != null) {
            session.queueEncrypted(input);
        }
        final SslHandshakeHandler hm = new SslHandshakeHandler(session, handler, "server");
        hm.start();
        attach(hm);
        hm.submit(new SslAcceptTask(this, hm, handler));
    }

    @Override
    public void setHandler(final Connector4 cc) {
        acceptor = cc;
    }

    @Override
    public boolean isDone() {
        return isNullOrClosed(acceptor);
    }

    public SslSocketAddress getDescriptor() {
        return descriptor;
    }

    private Connector4 acceptor;

    private final SslSocketAddress descriptor;

    private final SSLContext sslContext;

}
