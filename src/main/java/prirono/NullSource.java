package prirono;

import prirono.util.DynamicByteBuffer;

/**
 * A LogRecordPacket that writes nothing: encodeTo reports 0, and kind and code are both 0.
 */
public final class NullSource implements LogRecordPacket  {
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
