package prirono;

import prirono.util.RingBuffer;

/**
 * Sets the session's owner handle from the bytes of its configured unique value.
 */
public class ByteTransformTask implements Runnable {
    final ClientSession owner;
    private final byte[] bytes;

    ByteTransformTask(ClientSession owner, byte[] bytes) {
        this.owner = owner;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        ClientSession.setOwnerHandle(owner, new RingBuffer(bytes));
    }
}
