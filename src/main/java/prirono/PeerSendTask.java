/*
 * Runs a deferred send for a PeerLink. The owner's next link and the owner are first joined
 * through PeerLink.attachChild. Then the handler receives the buffer together with that next link.
 */
package prirono;

import prirono.util.RingBuffer;

public class PeerSendTask
implements Runnable {
    final PeerLink owner;
    private final Connector4 handler;
    private final RingBuffer buffer;

    @Override
    public void run() {
        PeerLink.attachChild(PeerLink.getNextLink(this.owner), this.owner);
        this.handler.accept(this.buffer, PeerLink.getNextLink(this.owner));
    }

    PeerSendTask(PeerLink peer, Connector4 handler, RingBuffer buffer) {
        this.owner = peer;
        this.handler = handler;
        this.buffer = buffer;
    }
}
