package prirono;

import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

/**
 * open builds a location from a reader and a local/remote address pair; attach binds a buffer to a
 * location.
 */
public interface ChannelFactory
{
    BaseLocation open(ByteReader reader,
                      HostPort2 local,
                      HostPort2 remote) throws LocatedException;

    void attach(BaseLocation location,
                RingBuffer buffer);
}
