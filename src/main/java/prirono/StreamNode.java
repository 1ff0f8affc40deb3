package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.util.RingBuffer;
import prirono.util.Runnables;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class StreamNode
	extends StreamFactory2
{
	//communicator management methods
	@Override
	public ProtocolListener buildStream(ConnectionContext peerHandler)
	{
		if (peerHandler.owner.config.logEnabled) Log2.log("{%]rN1"+this,15,"{%]ZSx");

		return new StreamProxy(this,peerHandler);
	}

	@Override
	public RequestHandle buildSession(ConnectionContext peer,ConnectionType manager,RingBuffer bs)
	{
		if (peer.owner.config.logEnabled) Log2.log("{%]Z1I"+this,15,"{%]ZSx");

		// The body gets its own length, taken before prepending, in front of it.
		if (bs!=null) bs.prependInt(bs.length());

		RequestHandle handle = new RequestHandle(peer,this);

		ResultFuture sd = this.route.resolveWithCallback(peer,manager,bs);

		// The same runnable goes to the handle and to the callback.
		Runnable r = Runnables.toRunnable2(sd);
		handle.setSubscription(r);
		sd.deliverTo(new SocketCallback(this,handle,r));
		
		return handle;
	}

	private StreamPacketPipe buildStream(ChannelHandler connection)
	{
		// Local and remote routes each get a factory through withRoute.
		return new StreamPacketPipe(new CompactLengthCodec(),connection,withRoute(connection.getLocal()),withRoute(connection.getRemote()));
	}

	/**
	 * A started packet pipe over the channel, framed for this node.
	 */
	static StreamPacketPipe channelFor(StreamNode node, ChannelHandler channel)
	{
		final StreamPacketPipe pipe = node.buildStream(channel);
		pipe.start();
		return pipe;
	}

	@Override
	public ConfigNode getParent()
	{
		return route;
	}

	@Override
	public int getRouteCost()
	{
		return route.getRouteCost()+4;
	}

	@Override
	public boolean accepts(Object thatRoute)
	{
		// Two nodes are compatible when their routes are equal, in line with hashCode.
		if (!(thatRoute instanceof StreamNode)) return false;
		
		return route.equals(((StreamNode)thatRoute).route);
	}
	
	private StreamFactory2 withRoute(ContainerNode newRoute)
	{
		// The same route reuses this; any other route gets a new node without attributes.
		return newRoute==route?this:new StreamNode(newRoute);
	}

	@Override
	public int hashCode()
	{
		// Derived from route alone, matching the route comparison in accepts.
		return route.hashCode()+25555919;
	}

	public StreamNode remapWith(Transformer2 transformer)
	{
		ContainerNode newRoute = transformer.applyToUr(this.route);
		MapCollection updatedAttributes = transformer.reconcile(this);

		// Compared by identity; when neither route nor attributes change, this is returned and no
		// node is created.
		boolean same = newRoute==this.route
		&& updatedAttributes==this.attributes;

		return(same)?this:new StreamNode(newRoute,updatedAttributes);
	}

	@Override
	public StreamFactory2 bindSource(Transformer2 transformer)
	{
		return remapWith(transformer);
	}

	private StreamNode(ContainerNode urlConfigData2, MapCollection attributes)
	{
		super(attributes);
		route = urlConfigData2;
	}
	
	public StreamNode(ContainerNode urlConfigData2)
	{
		this(urlConfigData2,null);
	}

	@Override
	protected XmlNode buildXml(ObjectHashMap attributes)
	{
		XmlNode node = new XmlNode("streampacket",attributes);
		node.addChild(route.toXml());
		return node;
	}
	@Override
	public TextAppender transform(TextAppender b)
	{
		// The route text is followed by "[--]" through appendOrNull.
		return this.route.transform(b).appendOrNull("[--]");
	}
	
	public final ContainerNode route;

	

}
