package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

public final class RingBufferCache extends StatusHolder {
    private static final ServiceFactory FACTORY = new DefaultPacketFactory();
    private RingBuffer cached;
    private int cachedCapacity;

    public static RingBufferCache get(Program program) {
        return (RingBufferCache) program.getService(FACTORY);
    }

    public RingBuffer allocate(ByteReader source, int delta) {
        RingBuffer buffer = create(source.length() + delta);
        source.writeAllTo(buffer);
        return buffer;
    }

    public void onStatus(Outcome status) {
        // Any status drops the cached buffer.
        cached = null;
    }

    public boolean recycle(RingBuffer container) {
        boolean stored;
        // Only one buffer is ever cached. A cached buffer over 10000 is replaced only by one under
        // half its capacity. Example: cached 40000, offered 15000, and the offer is stored.
        if (cached != null && (cachedCapacity <= 10000 || container.capacity() >= cachedCapacity / 2))
            stored = false;
        else {
            container.clear();
            // The buffer is cleared and tagged with a fixed int while cached. create clears it
            // again before reuse.
            container.writeInt(-559038737);
            cached = container;
            cachedCapacity = container.capacity();
            stored = true;
        }
        return stored;
    }

    public RingBuffer create(int capacity) {
        RingBuffer buffer;
        if (cached != null) {
            buffer = cached;
            cached = null;
            buffer.clear();
            buffer.ensureWritable(capacity);
        } else
            buffer = new RingBuffer(capacity);
        return buffer;
    }

    public boolean release(RingBuffer buffer, boolean discard) {
        // Discarded buffers are never recycled and report false.
        return !discard && recycle(buffer);
    }

}
