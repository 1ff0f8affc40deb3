package prirono;

import prirono.util.RingBuffer;

public abstract class ChannelOpener extends ChannelTask {
	protected ChannelOpener(ConnectionContext context, StreamFactory2 ch,
			int channelId, RingBuffer buffer) {
		super(context, ch);
		this.channelId = channelId;
		this.buffer = buffer;
	}

	protected abstract PeerModel createSession();

	public final void connect() {
		current = null;
		owner = createSession();
		// A null pool fails at once with 40003.
		if (owner == null)
			failWithCode(40003);
		else
			owner.addListener(this);
	}

	final void handleSession(ConnectionMultiplexer session) {
		Integer port = session.nextFreeConid();
		if (port == null) {
			// Without a port the session goes back to the pool and the opener fails with 40132.
			owner.removePeer(session);
			failWithCode(40132);
		} else {
			// With the pool dropped, onClose no longer removes this opener from its waiters.
			owner = null;
			current = new MultiplexedStream(session,
					port, channel, channelId);
			current.open(this, buffer);
		}
	}

	@Override
	protected final void onClose() {
		if (isCancelled() && current != null)
			current.close();
		if (owner != null)
			owner.pending.removeKey(this);
	}

	private PeerModel owner;
	MultiplexedStream current;
	private final int channelId;
	final RingBuffer buffer;
}
