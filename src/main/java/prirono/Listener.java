package prirono;

public interface Listener {
    /**
     * Single callback of this interface, given one PooledFrame per call.
     */
    void handle(PooledFrame pooledFrame);
}
