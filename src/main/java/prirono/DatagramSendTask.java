package prirono;

/**
 * Sends a packet out from the link, run on the manager's scheduler.
 */
public class DatagramSendTask implements Runnable {

    final PeerLink owner;
    private final BaseLocation location;

    @Override
    public void run() {
        PeerLink.sendFrom(this.owner, this.location);
    }

    DatagramSendTask(final PeerLink owner, final BaseLocation location) {
        this.owner = owner;
        this.location = location;
    }
}
