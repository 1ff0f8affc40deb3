/*
 * Sending side of a sliding-window stream. submit queues packets into a ring buffer whose first
 * entry has sequence windowStart. fillPacket turns buffered entries into outgoing DataPackets,
 * spending one send credit each time it returns true. receive applies the peer's acks, retransmit
 * requests, send limit and credit grants. reset must be called before anything is queued, and
 * positions are only ever compared relative to windowStart.
 */
package prirono;

import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.RingDeque;
import prirono.util.ArrayUtils;
import prirono.util.MathUtil;

public final class FlowWindow
{
	/**
	 * Sequence of buffer's first entry; every entry before it has been acknowledged and dropped.
	 */
	private long windowStart;
	/**
	 * Next sequence to send for the first time; entries from here to the buffer's end are queued
	 * but unsent.
	 */
	private long windowEnd;
	/**
	 * Highest sequence the peer reported through packet.max, kept between windowStart and
	 * windowEnd.
	 */
	private long lastAcked;
	/**
	 * New data is sent only while windowEnd is below this; receive only ever raises it.
	 */
	private long limit;
	private byte lastFlag;
	/**
	 * Set only by reset; hasRoom stays false until the peer reports an ack beyond it.
	 */
	private long lastPos;
	/**
	 * Holds PacketConfigurer entries; timeout is 0 while unsent, the send time after the first
	 * send, and -1 after a retransmit.
	 */
	private final RingDeque buffer;
	/**
	 * Set once a control packet is queued; after that, submit accepts nothing more.
	 */
	private boolean closing;
	private boolean firstQueued;
	private byte lastAck;
	/**
	 * Send credits; starts at 1, each successful fillPacket spends one, and receive adds more up
	 * to sendMaxForEachRemotePacket.
	 */
	private int pendingCount;
	private boolean pendingAck;
	/**
	 * Retransmit requests from receive, as sequence plus the peer's ping value, served before any
	 * new data.
	 */
	private final LinkedEntryList pendingSegments;
	private ValueTracker sink;
	private ConnectionOptions config;
	private ProtocolConfig source;
	private TimeSource clock;
	
	FlowWindow(final ValueTracker sink, final ConnectionOptions config, final ProtocolConfig source, final TimeSource clock) {
		super();
		this.buffer = new RingDeque();
		this.closing = false;
		this.firstQueued = false;
		this.lastAck = -1;
		this.pendingCount = 1;
		this.pendingAck = false;
		this.pendingSegments = new LinkedEntryList();
		this.sink = sink;
		this.config = config;
		this.source = source;
		this.clock = clock;
	}
	
	boolean fillPacket(final DataPacket packet) {
		// With no credit left nothing is sent, not even a queued retransmit.
		if (this.pendingCount <= 0) return false;
		final boolean pending = this.pendingAck;
		this.pendingAck = false;
		// Requested retransmissions first, skipping those outside the window
		while (!this.pendingSegments.isEmpty()) {
			final TimedKind e = (TimedKind) this.pendingSegments.removeFirst();
			final long rel = e.time - this.windowStart;
			// Requests that fell out of the window since they were queued are dropped without
			// using a credit.
			if (rel < 0L || rel >= this.buffer.size()) continue;
			packet.pong = e.kind;
			packet.sendSeq = e.time;
			packet.retransmit = true;
			final PacketConfigurer entry2 = (PacketConfigurer) this.buffer.get((int) rel);
			PacketConfigurer.configure(entry2, packet, this.source);
			// Marking the entry as retransmitted keeps receive from taking a round-trip sample
			// from it.
			entry2.timeout = -1L;
			--this.pendingCount;
			if (this.config.endpoint != null) {
				this.config.endpoint.resentPackets.moveBy(1L);
			}
			return true;
		}
		// Number of queued entries not yet sent.
		final int pending2 = (int) (this.buffer.size() - (this.windowEnd - this.windowStart));
		Preconditions.checkArgument(pending2 >= 0);
		// Example: windowStart 100, maxOutstandingSender 64 and limit 130 allow new sends while
		// windowEnd < 130.
		final long limitEnd = Math.min(this.limit, this.windowStart + this.source.maxOutstandingSender);
		if (pending2 > 0 && this.windowEnd < limitEnd) {
			// Until hasRoom turns true, only one unacknowledged packet may be outstanding; the
			// first send, with windowEnd equal to windowStart, still goes out.
			if (!this.hasRoom() && this.windowEnd > this.windowStart) return false;
			packet.pong = this.lastAck;
			packet.sendSeq = this.windowEnd;
			packet.retransmit = false;
			final int rel2 = (int) (this.windowEnd - this.windowStart);
			final PacketConfigurer entry3 = (PacketConfigurer) this.buffer.get(rel2);
			// The first-send time, from which receive measures the round trip.
			entry3.timeout = this.clock.nowMillis();
			PacketConfigurer.configure(entry3, packet, this.source);
			--this.pendingCount;
			if (this.config.endpoint != null) {
				this.config.endpoint.outstanding.setPosition(rel2 + 1);
			}
			++this.windowEnd;
			if (this.config.endpoint != null) {
				this.config.endpoint.sentPackets.moveBy(1L);
			}
			return true;
		}
		// A flush request with no new data resends the newest sent packet if the peer has not yet
		// reported it.
		if (pending && this.lastAcked < this.windowEnd && !this.buffer.isEmpty()) {
			if (this.config.compressed) {
				Log2.log((Object) (this.config.name + "{%]xu5"), 15, "{%]0mz");
			}
			packet.pong = this.lastAck;
			packet.sendSeq = this.windowEnd - 1L;
			packet.retransmit = true;
			final int rel = (int) (this.windowEnd - this.windowStart) - 1;
			final PacketConfigurer entry2 = (PacketConfigurer) this.buffer.get(rel);
			entry2.timeout = -1L;
			PacketConfigurer.configure(entry2, packet, this.source);
			--this.pendingCount;
			if (this.config.endpoint != null) {
				this.config.endpoint.resentPackets.moveBy(1L);
			}
			return true;
		}
		// Fills the packet with the oldest entry as a retransmit but returns false and spends no
		// credit.
		if (!this.hasRoom() && !this.buffer.isEmpty()) {
			final PacketConfigurer entry3 = (PacketConfigurer) this.buffer.firstKey();
			packet.sendSeq = this.windowStart;
			packet.pong = this.lastAck;
			packet.retransmit = true;
			entry3.timeout = -1L;
			PacketConfigurer.configure(entry3, packet, this.source);
		}
		return false;
	}
	
	boolean receive(final DataPacket packet) {
		boolean acked = false;
		if (packet.syn && !this.firstQueued) {
			// A syn from the peer makes sure an opening packet is queued on this side.
			this.submit(new Packet(false, ArrayUtils.EMPTY_BYTES, 0, 0, false));
		}
		// An ack in (windowStart, windowEnd] drops that many entries from the buffer front, e.g.
		// windowStart 10 and ack 13 drop three.
		if (packet.ack > this.windowStart && packet.ack <= this.windowEnd) {
			final int rel = (int) (packet.ack - this.windowStart);
			this.buffer.removeFirstN(rel);
			this.windowStart = packet.ack;
			if (this.config.endpoint != null) {
				this.config.endpoint.outstanding.setPosition(this.windowEnd - this.windowStart);
			}
		}
		if (packet.max > this.lastAcked && packet.max <= this.windowEnd) {
			this.lastAcked = packet.max;
			final long rel2 = this.lastAcked - this.windowStart;
			if (rel2 >= 0L && rel2 < this.buffer.size()) {
				final PacketConfigurer entry = (PacketConfigurer) this.buffer.get((int) rel2);
				// Only entries sent once carry a positive timeout; retransmitted entries hold -1
				// and give no sample.
				if (entry.timeout > 0L) {
					final long elapsed = this.clock.nowMillis() - entry.timeout;
					// Elapsed times that are negative or do not fit in an int are discarded.
					if (elapsed >= 0L && elapsed <= 2147483647L) {
						this.sink.setLevel((int) elapsed);
					}
				}
			}
		}
		// The reported ack falls behind the window start, so the packet is rejected before any
		// request, limit or credit is applied.
		if (this.lastAcked < this.windowStart) {
			if (this.config.enabled) {
				Log2.log((Object) (this.config.name + "{%]gRU" + this.lastAcked + "{%]d18" + this.windowStart), 138, "{%]0mz");
			}
			return false;
		}
		if (packet.hasRequest) {
			final long request = packet.request;
			if (request >= this.windowEnd) {
				if (this.config.enabled) {
					Log2.log((Object) (this.config.name + "{%]Qg+" + request + "{%]dXZ" + this.windowEnd), 138, "{%]0mz");
				}
				return false;
			}
			// Already acknowledged, so the request is ignored but the packet counts as accepted;
			// the limit and credits are still not updated.
			if (request < this.windowStart) {
				if (this.config.compressed) {
					Log2.log((Object) (this.config.name + "{%]Qg+" + request + "{%]P14" + this.windowStart), 15, "{%]0mz");
				}
				return true;
			}
			this.pendingSegments.add(new TimedKind(request, packet.ping, null));
		}
		if (packet.maxAcp > this.limit) {
			this.limit = packet.maxAcp;
		}
		// Echoed back as pong in later outgoing packets.
		this.lastAck = packet.ping;
		int newPackets = MathUtil.unsignedDiff(this.lastFlag, packet.rcvExtra);
		this.lastFlag = packet.rcvExtra;
		// A jump above 50 is treated as a single new grant, which keeps a bad or wrapped counter
		// from flooding credits.
		if (newPackets > 50) {
			newPackets = 1;
		}
		this.pendingCount += newPackets;
		if (this.pendingCount > this.source.sendMaxForEachRemotePacket) {
			this.pendingCount = this.source.sendMaxForEachRemotePacket;
		}
		acked = true;
		return acked;
	}
	
	boolean submit(final Packet packet) {
		boolean accepted = true;
		if (packet.isFinal) {
			Preconditions.checkArgumentMessage(false, "{%]x82");
		}
		// Data packets are refused once the buffer holds computeWindow entries; control packets
		// skip this check.
		if (!packet.isControl && this.computeWindow() <= this.buffer.size()) {
			accepted = false;
		} else if (this.closing) {
			Log2.log((Object) "{%]xwt", 5, "{%]0mz");
			accepted = false;
		} else {
			// A control packet closes the window to further submissions.
			this.closing = packet.isControl;
			Packet pkt;
			// The first packet ever queued is rebuilt with its first constructor flag set, keeping
			// its data, offset, length and control flag.
			if (!this.firstQueued) {
				pkt = new Packet(true, packet.data, packet.offset, packet.length, packet.isControl);
				this.firstQueued = true;
			} else {
				pkt = packet;
			}
			this.buffer.add(new PacketConfigurer(pkt, 0L));
		}
		return accepted;
	}
	
	void queueOpeningPacket() {
		if (this.firstQueued) {
			Preconditions.checkArgumentMessage(false, "{%]RDl");
		}
		this.submit(new Packet(false, ArrayUtils.EMPTY_BYTES, 0, 0, false));
	}
	
	private int computeWindow() {
		final int rel = (int) (this.windowEnd - this.windowStart);
		Preconditions.checkState(rel >= 0);
		// Twice the in-flight count plus 20, capped: e.g. 10 in flight gives 40 unless
		// maxOutstandingSender is smaller.
		return Math.min(this.source.maxOutstandingSender, rel * 2 + 20);
	}
	
	public boolean isClosedAndDrained() {
		return this.closing && !this.hasBufferedData();
	}
	
	boolean trySendFin() {
		if (this.firstQueued && !this.closing) {
			// Since firstQueued is true and closing is false, this control packet always passes
			// submit's checks.
			Preconditions.checkArgument(this.submit(new Packet(false, ArrayUtils.EMPTY_BYTES, 0, 0, true)));
			return true;
		}
		return false;
	}
	
	void requestFlush() {
		this.pendingAck = true;
		// A flush always gets at least one credit so that fillPacket can act on it.
		if (this.pendingCount == 0) {
			this.pendingCount = 1;
		}
	}
	
	boolean hasBufferedData() {
		return !this.buffer.isEmpty();
	}

	boolean isBufferEmpty() {
		return !this.hasBufferedData();
	}

	/**
	 * Sets the send limit; new data goes out only below it.
	 */
	void setLimit(final long limit) {
		this.limit = limit;
	}
	
	boolean hasRoom() {
		return this.lastAcked > this.lastPos;
	}
	
	boolean shouldAck() {
		// True when at least 15 more entries would fit under computeWindow.
		return this.computeWindow() - this.buffer.size() >= 15;
	}
	
	void reset(final long pos) {
		// Allowed only before anything is queued.
		Preconditions.checkArgument(!this.firstQueued);
		this.windowStart = pos;
		this.lastAcked = pos;
		this.windowEnd = pos;
		// A limit of pos + 1 lets exactly one new packet go out until the peer's maxAcp raises it.
		this.limit = pos + 1L;
		this.lastPos = pos;
	}
	
	long getWindowStart() {
		return this.windowStart;
	}
}
