package prirono;

/**
 * Runs when the inner connection of an SslConnection is done. A failed connection fails the SSL
 * connection with its outcome; a connected one gets an SSL handshake over its channel, after which
 * the close task writes out the buffered data.
 */
final class SslHandshakeStarter implements Runnable {
    private final SslConnection owner;
    private final ResultFuture inner;

    SslHandshakeStarter(final SslConnection owner, final ResultFuture inner) {
        this.owner = owner;
        this.inner = inner;
    }

    @Override
    public void run() {
        if (!inner.isConnected()) {
            SslConnection.handshake(owner, inner);
            return;
        }
        final ChannelHandler socket = inner.getResultChannel();
        SslConnection.setSocket(owner, socket);
        final SslHandshakeHandler session =
                new SslHandshakeHandler(SslConnection.getEngine(owner), socket, "ssl");
        SslConnection.setSession(owner, session);
        owner.attach(session);
        session.submit(SslConnection.getCloseTask(owner));
        session.start();
    }
}
