package prirono;

public class PeerLinkCleanupTask implements Runnable {
    final PeerLinkAcceptor owner;
    private final ChannelAddress key;

    public void run() {
        // The timer is cancelled only if a link is still pending for key. processNext runs either
        // way.
        PeerLink link = (PeerLink) owner.pending.remove(key);
        if (link != null)
            link.cancelTimer();
        PeerLinkAcceptor.invokeCloseIfUnused(owner);
    }

    PeerLinkCleanupTask(PeerLinkAcceptor owner, ChannelAddress key) {
        this.owner = owner;
        this.key = key;
    }

}
