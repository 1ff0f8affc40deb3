package prirono;

public final class IntercomPeerSession extends PeerModel
{
	final IntercomHost owner;
	final StreamFactory2 endpoint;
	@Override
	protected void applyOption(PeerHandler target, int priority)
	{
		owner.deliver(target, priority);
	}
	@Override
	protected CompositeListener newConnector()
	{
		SuperKeyRecord peer = owner.config.takePeer(name);
		// The peer can drop out of the config after this session was created. An error connector
		// carrying code 40025 is returned in place of a handshake.
		if (peer == null)
		{
			String message = "Peer " + name + " is suddenly unknown!";
			Log2.log(message, 5, "{%]dWV");
			return InlineExecutor.createError(timer, 40025, message);
		}

		return new HandshakeConnection(owner, this, peer);
	}
	@Override
	protected StreamFactory2 createAddress(int groupId)
	{
		return new IntercomAddress(owner.config.localName, groupId);
	}
	@Override
	protected StreamFactory2 createFallback()
	{
		return owner.router;
	}
	@Override
	protected StreamFactory2 createTarget()
	{
		return endpoint;
	}
	IntercomPeerSession(IntercomHost parent, String superId)
	{
		super(parent.timer, superId);
		this.owner = parent;
		// The target always uses group 88888, while createAddress takes its group from the caller.
		endpoint = new IntercomAddress(superId, 88888);
	}
}
