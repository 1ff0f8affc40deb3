package prirono;

/**
 * Passes its {@link PeerLink} to the link's parent.
 */
public class PeerLinkHandoffTask implements Runnable {
    final PeerLink owner;

    PeerLinkHandoffTask(PeerLink d) {
        owner = d;
    }

    @Override
    public void run() {
        // Attaches this link to its own parent when run.
        PeerLink.attachChild(PeerLink.getNextLink(owner), owner);
    }
}
