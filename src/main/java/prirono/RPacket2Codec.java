package prirono;

import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

/**
 * Both reading and writing pass version 2 to DataPacket, so the two directions must stay in step.
 */
public class RPacket2Codec implements RPacketProtocol {

    public Connection createConnection(PacketChannel channel, String context, ConnectionOptions options, short state) {
        // Every connection is a ReliableConnection; the last argument is always null.
        return new ReliableConnection(channel, context, options, state, null);
    }

    public String getName() {
        return "rpacket2";
    }

    RPacket2Codec() {
    }

    public BaseLocation readPacket(ByteReader channel, HostPort2 parent, HostPort2 context) throws LocatedException {
        return DataPacket.read((short) 2, channel, parent, context);
    }

    public void writePacket(BaseLocation location, RingBuffer buffer) {
        DataPacket.write((short) 2, (DataPacket) location, buffer);
    }
}
