package prirono;

/**
 * Completes the owner with the session if it succeeded, otherwise moves on to
 * the next address once all pending attempts failed.
 */
public class ProxyPollResultTask implements Runnable {

    final ProxyConnector owner;
    private final PollingSession session;
    private final IpAddress reason;

    @Override
    public void run() {
        // Runs after the owner is done do nothing, so a late session cannot complete it again.
        if (!this.owner.isDone()) {
            if (this.session.succeeded()) {
                Log2.log((Object) ("{%]FWf" + this.reason), 15,
                    "{%]RIr");
                ProxyConnector.setCurrent(this.owner, this.session.host);
                ProxyConnector.setChannel(this.owner, this.session.getChannel());
                ProxyConnector.complete(this.owner, 40001);
            } else {
                // Each failed session counts down; only the last failure moves on to the next
                // address.
                if (--this.owner.remaining == 0) {
                    ProxyConnector.connectNext(this.owner);
                }
            }
        }
    }

    ProxyPollResultTask(final ProxyConnector owner,
                 final PollingSession session,
                 final IpAddress reason) {
        this.owner = owner;
        this.session = session;
        this.reason = reason;
    }
}
