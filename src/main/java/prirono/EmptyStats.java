package prirono;

import prirono.util.DynamicByteBuffer;

/**
 * A packet description without any content.
 */
public final class EmptyStats implements LogRecordPacket {

    @Override
    public final short getKind() {
        return 0;
    }

    @Override
    public final int getCode() {
        return 0;
    }

    public final long getSize() {
        return 0L;
    }

    /**
     * Writes nothing.
     * @param b The buffer to write to.
     * @param version ignored.
     */
    @Override
    public final int encodeTo(final DynamicByteBuffer b, final long version) {
        return 0;
    }

    public final String path;
    public final String host;

    /**
     * Creates the empty instance.
     */
    public EmptyStats() {
        // Every field is final and fixed as null or false, and kind, code, size and encoded length
        // are all 0.
        this.ready = false;
        this.host = null;
        this.path = null;
        this.label = null;
    }

    public final boolean ready;
    public final String label;
}
