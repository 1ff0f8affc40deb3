package prirono;

/**
 * Idle check of an octogram session: closes it once no channel is pending, unless the current
 * channel asks for more time, in which case the check is scheduled again.
 */
public class ConnectionTimeoutTask implements Runnable {
    final OctogramSession owner;

    ConnectionTimeoutTask(OctogramSession owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // With the idle check nothing is pending, so no drained channel is left to abort.
        OctogramSession.drainChannelsOf(owner, true);
    }
}
