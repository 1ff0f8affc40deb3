package prirono;

import java.util.Collection;
import java.util.HashMap;

import prirono.collections.util.MapCollection;
import prirono.util.xml.XmlNode;

/**
 * Carries many channels of XML messages over one connection. Every message names its channel in
 * its "id" attribute. Messages from the peer go to the channel registered under that id; an "open"
 * for an unknown id creates a RemoteSession through the factory. Messages of the channels go out
 * through the node handler.
 */
public final class XmlChannelMultiplexer extends TaskScheduler2 implements XmlConsumer, ResolverFactory
{
	/**
	 * The channels by id: ControlChannels opened here and RemoteSessions opened by the peer.
	 */
	private final HashMap handlers = new HashMap();
	private final int firstId;
	private int nextId;
	private XmlConsumer nodeHandler;
	private ResolverFactory factory;

	/**
	 * @param oddIds whether channels opened on this side get odd ids, so that they never meet the
	 *        ids the peer gives its own channels
	 */
	public XmlChannelMultiplexer(boolean oddIds, Program timer)
	{
		super(timer);
		firstId = oddIds ? 1 : 0;
		nextId = firstId;
		// Once the session finishes, its channels are finished too (see attach), and after that
		// every channel still registered is told.
		submit(new ListenerNotifier(this));
	}

	public final Program getOwner()
	{
		return timer;
	}

	public final void setNodeHandler(XmlConsumer handler)
	{
		nodeHandler = handler;
	}

	public final void setFactory(ResolverFactory factory)
	{
		this.factory = factory;
	}

	public final boolean isRunning()
	{
		return isStarted() && !hasEnded();
	}

	/**
	 * Starts again after a close: the channels of the earlier run are forgotten.
	 */
	public final void start4()
	{
		handlers.clear();
		nextId = firstId;
		start();
	}

	/**
	 * Opens a channel of the given type to the peer, under a new id. The open message is sent when
	 * the user sends its first message.
	 */
	@Override
	public XmlSource create(String type, MapCollection params)
	{
		String id = "" + nextId;
		nextId += 2;
		ControlChannel channel = new ControlChannel(this, type, id);
		attach(channel);
		return channel;
	}

	/**
	 * Registers a channel under its id (its string form); false if the id is taken.
	 */
	public final boolean register(Object channel)
	{
		String id = channel.toString();
		if (handlers.containsKey(id))
			return false;
		handlers.put(id, channel);
		return true;
	}

	public final void unregister(Object id)
	{
		handlers.remove(id.toString());
	}

	/**
	 * Sends a message of a channel to the peer.
	 */
	public final void forward(XmlNode node)
	{
		if (nodeHandler != null)
			nodeHandler.accept(node);
	}

	/**
	 * Takes a message from the peer.
	 */
	@Override
	public final void accept(XmlNode node)
	{
		if (hasEnded())
			return;
		String id = node.getAttribute("id", (String) null);
		XmlConfigurable handler = id == null ? null : (XmlConfigurable) handlers.get(id);
		if (handler != null)
			handler.applyNode(node);
		else if (id != null && factory != null && "open".equals(node.getAttribute("cmd", (String) null)))
		{
			XmlSource transport = factory.create(node.getAttribute("type", (String) null), node.getAttributes());
			RemoteSession session = new RemoteSession(this, id, transport, node);
			attach(session);
			handlers.put(id, session);
		}
		else
			Log2.log((Object) ("Dropping message for unknown channel " + id), 10, (String) null);
	}

	static Collection getHandlers(XmlChannelMultiplexer session)
	{
		return session.handlers.values();
	}
}
