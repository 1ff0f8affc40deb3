package prirono;

import prirono.util.RingBuffer;

/**
 * Listens on the route of a {@link StreamNode}: each channel that comes in is framed by a
 * {@link StreamPacketPipe} and handed to the receiver like any other peer.
 */
public final class StreamProxy extends ChannelListener implements Connector4 {

	private final StreamNode node;

	/**
	 * The route's listener; it ends with this proxy.
	 */
	private final Listener2 source;

	public StreamProxy(StreamNode node, ConnectionContext context) {
		super(context.config, node);
		this.node = node;
		this.source = node.route.openStream(context, this);
		attach(this.source);
	}

	@Override
	public void accept(RingBuffer input, ChannelHandler channel) {
		handle(StreamNode.channelFor(node, channel));
	}

	@Override
	public String toString() {
		return "streamproxy " + node;
	}
}
