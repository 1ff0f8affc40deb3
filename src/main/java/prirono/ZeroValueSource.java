package prirono;

import prirono.util.DynamicByteBuffer;

/**
 * A packet with no content: it writes nothing and reports kind 0 and code 0.
 */
public final class ZeroValueSource implements LogRecordPacket
{
    @Override
    public final int encodeTo(final DynamicByteBuffer sink, long id)
    {
        return 0;
    }

    @Override
    public final short getKind()
    {
        return 0;
    }

    @Override
    public final int getCode()
    {
        return 0;
    }
}
