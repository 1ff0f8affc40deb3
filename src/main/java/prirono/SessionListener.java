package prirono;

/**
 * Receives each peer handler a session produces.
 */
public interface SessionListener
{
    void onResult(PeerHandler handler);
}
