package prirono;

/**
 * Hands an existing handler to the listener, for a move within the same program.
 */
public class SameProgramMoveTask implements Runnable {

    private final SessionListener host;
    private final PeerHandler handler;

    @Override
    public void run() {
        this.host.onResult(this.handler);
    }

    SameProgramMoveTask(final SessionListener host, final PeerHandler handler) {
        this.host = host;
        this.handler = handler;
    }
}
