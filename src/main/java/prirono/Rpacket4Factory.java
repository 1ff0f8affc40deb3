/*
 * Packet protocol named "rpacket4". It creates reliable connections over a packet channel and
 * reads and writes DataPacket frames, passing the short 4 to each read and write.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

public class Rpacket4Factory implements RPacketProtocol {
   @Override
   public Connection createConnection(PacketChannel channel, String name, ConnectionOptions options, short kind) {
      return new ReliableConnection(channel, name, options, kind, null);
   }

   @Override
   public String getName() {
      return "rpacket4";
   }

   Rpacket4Factory() {
   }

   @Override
   public BaseLocation readPacket(ByteReader reader, HostPort2 local, HostPort2 remote) throws LocatedException {
      return DataPacket.read((short)4, reader, local, remote);
   }

   @Override
   public void writePacket(BaseLocation location, RingBuffer buffer) {
      // The cast requires a DataPacket; passing any other BaseLocation throws ClassCastException.
      DataPacket.write((short)4, (DataPacket)location, buffer);
   }
}
