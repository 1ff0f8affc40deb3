package prirono;

import prirono.util.RingBuffer;

public class DataHandler implements TxAlias {
	final SplitStream sessions;
	private final ChannelListener owner;
	private final SourceSlot[] handlers;
	private final int index;

	@Override
	public void accept(final RingBuffer buffer, final ChannelHandler handler) {
		// An inactive owner means the handler is closed at once.
		if (!this.owner.isActive()) {
			handler.close();
			return;
		}
		if (handler.isInProgress()) {
			final SplitStreamSession session = new SplitStreamSession(
					handler.getConnection(), this.sessions,
					new StreamNode(handler.getRemote()), this.handlers,
					this.owner.acceptsClientSessions());
			session.startWith(buffer, this.handlers[this.index], handler);
			// The session becomes owner only if it is still open after startWith.
			if (session.isActive()) {
				session.start();
				this.owner.handle(session);
			}
		}
	}

	DataHandler(final SplitStream sessions,
			final ChannelListener owner, final SourceSlot[] handlers, final int index) {
		this.sessions = sessions;
		this.owner = owner;
		this.handlers = handlers;
		this.index = index;
	}
}
