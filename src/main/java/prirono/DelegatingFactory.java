package prirono;

import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

public class DelegatingFactory
	implements PacketFactory
{
	//super support methods
	@Override
	public StreamBuffer create(PacketChannel network,String threads, ConnectionOptions properties, short delay)
	{
		// Wraps the connection of the inner factory in a NetInputStream; all other methods forward
		// unchanged.
		return new NetInputStream(this.inner.createConnection(network,threads,properties,delay),null);
	}

	@Override
	public String getName()
	{
		// Reports the inner name, so both factories share one name.
		return inner.getName();
	}

	//super support methods
	@Override
	public BaseLocation readPacket(ByteReader reader, HostPort2 localAddress,
			HostPort2 remoteAddress) throws LocatedException
	{
		return inner.readPacket(reader,localAddress,remoteAddress);
	}

	@Override
	public void writePacket(BaseLocation p, RingBuffer directBuffer)
	{
		inner.writePacket(p,directBuffer);
	}
	

	//construction and destruction
	DelegatingFactory(RPacketProtocol factory3)
	{
		this.inner = factory3;
	}

	private final RPacketProtocol inner;
}
