package prirono;

import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

/**
 * readPacket reads a packet from a reader for a local/remote address pair; writePacket writes a
 * packet into a buffer.
 */
public interface ChannelFactory
{
    BaseLocation readPacket(ByteReader reader,
                      HostPort2 local,
                      HostPort2 remote) throws LocatedException;

    void writePacket(BaseLocation location,
                RingBuffer buffer);
}
