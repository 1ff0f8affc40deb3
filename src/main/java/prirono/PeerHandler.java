package prirono;

/**
 * One end of a peer pair. Callers treat a false return from attachTo as failure.
 */
public interface PeerHandler extends ConnectionListener3, ConnectionManager {

    StreamFactory2 getOutbound();

    StreamFactory2 getInbound();

    Object getAttribute(int attrId, Object defaultValue);

    boolean attachTo(Program mainLoop, SessionListener completionHandler);

    int getReadLimit();

    int getCount2();

    void addListener(ByteSource source);

    void removeListener(ByteSource source);

    /**
     * Bytes the connection itself puts in front of each message; none unless it frames them.
     */
    /**
     * How many entries wait to be sent; 0 for a handler that queues nothing.
     */
    default int getQueuedCount() {
        return 0;
    }

    /**
     * Whether the send queue is short enough to take more: fewer than 5 waiting entries.
     */
    default boolean isBelowLimit() {
        return getQueuedCount() < 5;
    }

    default int headerLength() {
        return 0;
    }
}
