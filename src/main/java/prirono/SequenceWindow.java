/*
 * Reorders received data packets by send sequence number, holding them in a tree keyed by
 * sequence. base is the next sequence to hand out, and highWater is one past the contiguous run
 * received. lastSeq stays -1 until begin fixes it at base; after that, ordinary data is no longer
 * stored. receive stores packets and advances highWater. nextPending takes the first held packet,
 * which must have sequence base. isComplete reports when a fin was seen and the held packets end
 * right below highWater.
 */
package prirono;

/**
 * Puts received packets back in sequence order.
 */
public final class SequenceWindow {

	int receive(DataPacket packet) {
		// The return is 10000 for accepted or data-less packets, -1 for a duplicate before begin,
		// and 40120 for data at or past lastSeq afterwards.
		int answer = 10000;
		if (packet.hasData) {
			if (lastSeq == -1) {
				finSeen |= packet.fin;
				// packets below highWater or already stored are duplicates
				boolean accept = packet.sendSeq < highWater
					? false
					: pending.put(
						new Long(packet.sendSeq),
						new Packet(packet.syn, packet.content, packet.contentOffset,
							packet.payloadSize, packet.fin)) == null;
				if (accept) {
					if (stats.endpoint != null) {
						stats.endpoint.received.moveBy(1L);
						stats.endpoint.window.setPosition(pending.size());
					}
				} else {
					if (stats.reliable) {
						Log2.log((Object) (label + "{%]20Q" + packet.sendSeq), 15, "{%]0mz");
					}
					if (stats.endpoint != null) {
						stats.endpoint.duplicates.moveBy(1L);
					}
				}
				// move highWater past every contiguous packet already received
				boolean move = false;
				// Example: highWater 5 with 5, 6 and 8 held removes 5 and 6, leaves highWater at
				// 7, and 8 stays held.
				while (pending.remove(new Long(highWater)) != null) {
					++highWater;
					move = true;
				}
				if (stats.endpoint != null) {
					// Example: base 3, highWater 7 and 5 held packets give a delay of 1.
					final long window = highWater - base;
					final long delay = pending.size() - window;
					stats.endpoint.delay.setPosition(delay);
				}
				if (move && stats.encrypted) {
					Log2.log((Object) (label + "{%]ebI" + highWater), 15, "{%]0mz");
				}
				return accept ? 10000 : -1;
			} else if (packet.sendSeq == lastSeq
				&& (packet.content == null || packet.content.length == 0) && packet.fin) {
				// an empty fin packet with the last sequence number moves highWater one beyond it
				if (highWater == lastSeq)
					++highWater;
			} else if (packet.sendSeq >= lastSeq) {
				answer = 40120;
				if (stats.compressed) {
					Log2.log((Object) (label + "{%]T3T"), 15, "{%]0mz");
				}
			}
		}
		return answer;
	}

	boolean begin() {
		boolean answer = true;
		if (!pending.isEmpty()) {
			answer = false;
			if (stats.compressed) {
				Log2.log((Object) (label + "{%]p0y"), 15, "{%]0mz");
			}
		} else {
			// begin succeeds only when nothing is held; fixing lastSeq at base ends the reordering
			// phase.
			lastSeq = base;
			pending.clear();
			if (stats.endpoint != null) {
				stats.endpoint.window.setPosition(0L);
			}
		}
		return answer;
	}

	/**
	 * Removes and returns the next packet in order, or null if there is none.
	 */
	Packet nextPending() {
		if (base != highWater && lastSeq == -1) {
			final Long next = (Long) pending.firstKey();
			// The smallest held key must equal base, or the argument check trips.
			Preconditions.checkArgument(next.longValue() == base);
			++base;
			final Packet answer = (Packet) pending.remove(next);
			if (stats.endpoint != null) {
				stats.endpoint.window.setPosition(pending.size());
			}
			return answer;
		} else
			return null;
	}

	SequenceWindow(String label, long sendSeq, ConnectionOptions stats, ProtocolConfig config) {
		this.base = sendSeq;
		this.highWater = sendSeq;
		this.label = label;
		this.stats = stats;
		this.config = config;
	}

	long windowEnd() {
		return base + config.maxOutstandingReceiver;
	}

	boolean contains(Long value) {
		return pending.containsKey(value);
	}

	long getHighWater() {
		return highWater;
	}

	boolean isComplete() {
		// Example: with a fin seen, held keys 5 and 6 and highWater 7, the result is true, since 7
		// is 6 + 1.
		return finSeen
			&& (pending.isEmpty() ? true
				: highWater == ((Long) pending.lastKey()).longValue() + 1);
	}

	boolean hasNextPending() {
		return base < highWater && lastSeq == -1;
	}

	private final prirono.collections.util.RedBlackTree pending = new prirono.collections.util.RedBlackTree(
		prirono.collections.util.Comparisons.LONG_ORDER);
	private long base;
	private long highWater;
	private long lastSeq = -1;
	private boolean finSeen = false;
	private String label;
	private ConnectionOptions stats;
	private ProtocolConfig config;
}
