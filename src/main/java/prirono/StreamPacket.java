package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * Stream view of a packet factory: each peer the factory's sessions produce is handed on as a
 * packet stream. StreamNode is the reverse, packets over a stream route.
 */
public class StreamPacket extends ContainerNode
{
	public final StreamFactory2 basePacket;

	public StreamPacket(StreamFactory2 basePacket)
	{
		this(basePacket, null);
	}

	protected StreamPacket(StreamFactory2 basePacket, MapCollection attributes)
	{
		super(attributes);
		this.basePacket = basePacket;
	}

	public StreamPacket rebindTo(Transformer2 transformer)
	{
		StreamFactory2 packet = transformer.applyToPr(this.basePacket);
		MapCollection attrs = transformer.reconcile(this);
		return packet == this.basePacket && attrs == this.attributes ? this : new StreamPacket(packet, attrs);
	}

	@Override
	public final ContainerNode rebind(Transformer2 transformer)
	{
		return rebindTo(transformer);
	}

	@Override
	public Listener2 open(ConnectionContext oc)
	{
		// Every peer of the packet stream reaches the route channel through PeerStreamHandler.
		RouteChannel route = new RouteChannel(oc, this);
		route.attach(this.basePacket.openStreamWith(oc, new PeerStreamHandler(this, route)));
		return route;
	}

	@Override
	public ResultFuture resolveWithCallback(ConnectionContext oc, ConnectionType type, RingBuffer hint)
	{
		ResultFuture future = new ResultFuture(oc, this);
		RequestHandle request = this.basePacket.buildSession(oc, type, hint);
		future.attach((StatusListener2) request);
		request.submit(new PacketSender(this, future, request));
		return future;
	}

	@Override
	protected boolean accepts(Object other)
	{
		return other instanceof StreamPacket && this.basePacket.equals(((StreamPacket) other).basePacket);
	}

	@Override
	public int hashCode()
	{
		return this.basePacket.hashCode() + 25555921;
	}

	@Override
	public ConfigNode getParent()
	{
		return this.basePacket;
	}

	@Override
	public int getRouteCost()
	{
		return this.basePacket.getRouteCost() + 4;
	}

	@Override
	protected XmlNode buildXml(ObjectHashMap attributes)
	{
		XmlNode node = new XmlNode("packetstream", attributes);
		node.addChild(this.basePacket.toXml());
		return node;
	}

	@Override
	public TextAppender transform(TextAppender b)
	{
		return this.basePacket.transform(b).appendOrNull("[==]");
	}
}
