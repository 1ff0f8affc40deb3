package prirono.client;

import prirono.BufferPool;
import prirono.StreamFactory;

/**
 * Abstract StreamFactory subtype; its only member is the shared read buffer pool.
 */
public abstract class BaseClient extends StreamFactory {

    /** Read buffers of 65536 bytes shared by all socket connections. */
    public static final BufferPool bufferPool = new BufferPool();

}
