package prirono;

/**
 * Peer filter that also receives value callbacks.
 */
public interface PeerFilterListener extends PeerFilter {
    void handle(final ObjectCallback callback);
}
