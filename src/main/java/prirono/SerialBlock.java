package prirono;

import prirono.util.ByteReader;
import prirono.util.ByteSink;
import prirono.util.ByteWriter;
import prirono.util.ByteSource;
import prirono.util.ItemRanker;
import prirono.util.RingBuffer;

/**
 * Anything that may be serialized into a byte array.
 */
public abstract class SerialBlock implements ByteWriter {

    /**
     * Resets the object for reuse
     */
    public abstract void reset();

    /**
     * Reads this object from <code>source</code>. If the source
     * doesnt include enought elements to extract this object it gets reset and
     * <code>false</code> is returned.
     * @return <code>true</code> if this object was read from
     *         <code>source</code>.
     */
    public final boolean writeAllFrom(final ByteReader source) {
        final int expectedLength = this.length();
        boolean success;
        // Too little input resets this object and returns false without consuming anything.
        if (source.length() < expectedLength) {
            reset();
            success = false;
        } else {
            final ByteReader r = source.sliceAll();
            // r sees only the last expectedLength bytes: with 10 remaining and length 4 it skips
            // 6.
            r.skip((long) (r.length() - expectedLength));
            source.dropTail((long) expectedLength);
            // The source is visited before readFrom reads the duplicate.
            this.writeAllFrom((ItemRanker) source);
            success = readFrom((ByteSource) r);
        }
        return success;
    }

    /**
     * Returns the number of serialized bytes used by this object.
     * @return the number of serialized bytes used by this object.
     */
    public abstract int length();

    public abstract boolean readFrom(ByteSource source);

    @Override
    public abstract int writeBytes(byte[] data, int offset, int count);

    /**
     * Serializes this object and writes it to the <code>sink</code>.
     * @param sink The sink to write this object to.
     */
    public abstract void writeTo(ByteSink sink);

    @Override
    public final int writeAllFrom(final ItemRanker visitor) {
        return visitor.writeAllTo(this);
    }

    @Override
    public int writeBytes(final byte[] data) {
        return writeBytes(data, 0, data.length);
    }

    public final byte[] toBytes() {
        final int length = this.length();
        final byte[] data = new byte[length];
        final RingBuffer mb = new RingBuffer(data, 0, 0);
        this.writeTo(mb);
        // Confirms writeTo produced exactly length() bytes into data itself.
        Preconditions.checkArgument(mb.length() == this.length()
            && mb.array() == data);
        return data;
    }

    @Override
    public int writeByte(final int data) {
        // The cast keeps only the low 8 bits of data.
        return this.writeBytes(new byte[]{(byte) data}, 0, 1);
    }
}
