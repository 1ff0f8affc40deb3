package prirono;

import java.util.ArrayDeque;

/**
 * Relays items from an input route to an output route, one hand-off at a time: an item still
 * waiting at the head of the output route holds the next one back. Each queue is dropped once its
 * side is closed; DrainTask relays while either still stands.
 */
public class RelayChannel {
	ArrayDeque inboundQueue = new ArrayDeque();
	ArrayDeque outboundQueue = new ArrayDeque();

	private static final ArrayDeque CLOSED = new ArrayDeque();

	boolean transfer(Object in, Object out) {
		if (in == null || out != null || outboundQueue == null)
			return false;
		inboundQueue.poll();
		outboundQueue.add(in);
		return true;
	}

	static ArrayDeque inputRouteOf(RelayChannel channel) {
		return channel.inboundQueue != null ? channel.inboundQueue : CLOSED;
	}

	static ArrayDeque outputRouteOf(RelayChannel channel) {
		return channel.outboundQueue != null ? channel.outboundQueue : CLOSED;
	}
}
