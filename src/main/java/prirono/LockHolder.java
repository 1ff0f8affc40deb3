package prirono;

/**
 * Packet handler of a recreated base. The link holds this lock while the base is being created,
 * so frames arriving meanwhile wait until the base is in place, then go to the link.
 */
public final class LockHolder implements Listener {

    final PeerLink owner;

    @Override
    public void handle(PooledFrame pooledFrame) {
        synchronized (this) {
            this.owner.handle(pooledFrame);
        }
    }

    LockHolder(PeerLink owner) {
        this.owner = owner;
    }
}
