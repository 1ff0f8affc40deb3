package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * Takes data to send over a connection while it runs.
 */
public interface ConnectionManager {

    /**
     * Queues data for sending.
     *
     * @return false if the connection no longer runs and nothing was queued
     */
    boolean write(ByteReader data, boolean uninterrupt, RingBuffer out);

    boolean isRunning();
}
