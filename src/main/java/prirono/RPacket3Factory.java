package prirono;

import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

public class RPacket3Factory
	implements RPacketProtocol
{
	//super support methods
	@Override
	public Connection createConnection(PacketChannel packets,
			String processingThreads, ConnectionOptions closeOnExit, short poolSize)
	{
		// The last constructor argument is always null here.
		return new ReliableConnection(packets,processingThreads,closeOnExit,poolSize,null);
	}

	@Override
	public String getName()
	{
		return "rpacket3";
	}

	/**
	 * Package-private, so instances are created only in this package.
	 */
	RPacket3Factory()
		{}
	



    //super support methods
    @Override
    public BaseLocation readPacket(ByteReader reader, HostPort2 localAddress,
            HostPort2 remoteAddress) throws LocatedException
    {
        // The same 3 is passed to read and write, so packets written here can be read back here.
        return DataPacket.read((short)3,reader,localAddress,remoteAddress);
    }

    @Override
    public void writePacket(BaseLocation p, RingBuffer directBuffer)
    {
        DataPacket.write((short)3,(DataPacket)p,directBuffer);
    }

}
