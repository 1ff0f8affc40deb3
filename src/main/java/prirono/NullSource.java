package prirono;

import prirono.util.DynamicByteBuffer;

/**
 * A Packet2 that writes nothing: encodeTo reports 0, and kind and code are both 0.
 */
public final class NullSource implements Packet2  {
    @Override
    public final int encodeTo(DynamicByteBuffer output, long state) {
        return 0;
    }


    @Override
    public final short getKind() {
        return 0;
    }


    @Override
    public final int getCode() {
        return 0;
    }
}
