package prirono;

/**
 * Session listener that also reports readiness through isReady6.
 */
public interface Checkable extends SessionListener {
	
    boolean isReady6();

    /**
     * Takes a peer handler that arrived for this listener.
     */
    default void handle(PeerHandler handler) {
        onResult(handler);
    }
}
