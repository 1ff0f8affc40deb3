package prirono;

import prirono.util.RingBuffer;

/**
 * Takes the answer to a segment request of SplitSender. The request counts as answered either way;
 * an answer on a running channel becomes a fetch pipe of the slot, otherwise the segment is asked
 * for again over the pipes already open.
 */
public class ResponseHandler implements Connector4 {
	final SplitSender owner;
	private final SourceSlot source;
	private final int requestId;
	private final int id;

	@Override
	public void accept(RingBuffer data, ChannelHandler channel) {
		this.source.active = false;
		if (data != null && channel.isInProgress()) {
			this.owner.addFetch(this.source, this.requestId, data, channel);
		} else {
			SplitSender.resendAllFor(this.owner, this.requestId, this.id);
		}
	}

	ResponseHandler(SplitSender owner, SourceSlot source, int requestId, int id) {
		this.owner = owner;
		this.source = source;
		this.requestId = requestId;
		this.id = id;
	}
}
