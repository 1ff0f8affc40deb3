package prirono;

/**
 * Hands an existing handler to the listener, for a move within the same program.
 */
public class DispatchTask7 implements Runnable {

    private final SessionListener host;
    private final PeerHandler handler;

    @Override
    public void run() {
        this.host.onResult(this.handler);
    }

    DispatchTask7(final SessionListener host, final PeerHandler handler) {
        this.host = host;
        this.handler = handler;
    }
}
