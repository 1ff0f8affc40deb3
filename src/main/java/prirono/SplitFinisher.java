package prirono;

/**
 * Runs once every child listener of a {@link SplitStream} has finished opening. A child that did
 * not come up fails the split's listener; otherwise the shared slots are filled, one per child, so
 * the channels that arrive on any child find their slot.
 */
final class SplitFinisher implements Runnable {

	final SplitStream owner;
	private final Listener2[] listeners;
	private final SourceSlot[] slots;
	private final ChannelListener channel;

	SplitFinisher(final SplitStream owner, final Listener2[] listeners, final SourceSlot[] slots,
			final ChannelListener channel) {
		this.owner = owner;
		this.listeners = listeners;
		this.slots = slots;
		this.channel = channel;
	}

	@Override
	public void run() {
		for (int i = 0; i < listeners.length; ++i) {
			if (!listeners[i].isConnected()) {
				channel.fail(listeners[i], "split");
				return;
			}
		}
		// The same descriptors as the connecting side uses, so slot i is child i on both ends.
		SourceSlot.fillSlots(owner.childKeys, slots);
	}
}
