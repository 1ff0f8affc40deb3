package prirono;

/**
 * Runs when the "/init/<client id>" session of an Http10Stream is done. A failed session fails the
 * future with its outcome. Otherwise the session's channel becomes the read side of a tunnel whose
 * writes go to the relay path "<path>/<client id>", and the future completes with that tunnel.
 */
final class Http10TunnelOpenTask implements Runnable {
    private final Http10Stream owner;
    private final ResultFuture future;
    private final DigestSessionHandler session;
    private final ConnectionType callback;
    private final String clientId;

    Http10TunnelOpenTask(Http10Stream owner, ResultFuture future, DigestSessionHandler session,
            ConnectionType callback, String clientId) {
        this.owner = owner;
        this.future = future;
        this.session = session;
        this.callback = callback;
        this.clientId = clientId;
    }

    @Override
    public void run() {
        // A future that already ended, e.g. through its timeout, takes nothing more.
        if (future.hasEnded()) {
            return;
        }
        if (!session.isConnected() || session.getSession() == null) {
            future.adoptResult(session, "http10");
            return;
        }
        final HttpEndpoint parent = owner.parent;
        final String path = parent.path + "/" + clientId;
        final HttpEndpoint relay = new HttpEndpoint(parent.target, path, parent.host, parent.nodelayMode);
        future.complete(new HttpTunnelChannel(owner, relay, callback, session.getSession(), path));
    }
}
