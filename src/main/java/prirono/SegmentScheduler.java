/*
 * Receives sequenced data packets and decides which missing segments to request again. The first
 * packet carrying both syn and data creates a receive window and a sequence window. process
 * records each packet in these windows and queues gaps and unanswered requests into a heap ordered
 * by lowest segment first. serviceRequest fills an outgoing packet with acknowledgement fields and
 * requests the lowest queued segment the window does not hold, tagging it with a ping id. Ping ids
 * map to requested segments in outstanding, so a request whose ping is acknowledged before its
 * segment arrives is queued again. After stop, serviceRequest must run before process may be
 * called again.
 */
package prirono;

import prirono.collections.util.BiMap;
import prirono.collections.util.Comparisons;
import prirono.collections.util.CollectionCursor;
import prirono.util.LongList;
import prirono.util.PriorityHeap;
import prirono.util.BinaryUtil;
import prirono.util.StringFormat;
import prirono.util.TextBuffer;

/*
 * Missing segments are rerequested in numeric order.
 */

public final class SegmentScheduler {

    /**
     * Whether {@link #stop()} was called since the last
     * {@link #serviceRequest(DataPacket)}.
     */
    private boolean interrupted;

    /**
     * @param req
     * @return 0 if the packet carries a request; otherwise 2 if no data was
     * counted since the last reset, 1 within the delayed-ack allowance, else 0.
     */
    int serviceRequest(final DataPacket req) {
        // Interruption lasts for exactly one serviceRequest, and only that call may fall back to
        // resending an old request.
        final boolean wasInterrupted = interrupted;
        interrupted = false;
        // Acknowledgement fields are filled only after the first opening packet has created the
        // windows.
        if (segments != null) {
            req.max = segments.getMaxReceived();
        }
        if (window != null) {
            req.ack = window.getHighWater();
            req.maxAcp = window.windowEnd() + 1;
        }
        /*
         * Should we request a missing segment?
         */
        if (scheduler.isReady() && !req.hasRequest) {
            // The heap head is the lowest queued segment. Heads the window already contains are
            // dropped and counted as skipped. The first head it lacks is requested, and it stays
            // queued if no ping id was free.
            for (;;) {
                if (rerequests.isEmpty()) {
                    break;
                }
                final Long toRequest = (Long) rerequests.peek();
                if (!window.contains(toRequest)) {
                    if (requestSegment(req, toRequest.longValue())) {

                        if (this.owner.reliable) {
                            Log2.log((Object) (this.owner.name + "{%]3DQ" + toRequest.longValue() + "{%]OrZ" + (pings.getCount() - 1)), 15, "{%]0mz");
                        }
                        rerequests.poll();
                    } else {

                        if (this.owner.reliable) {
                            Log2.log((Object) ("{%]98Q" + toRequest.longValue() + "{%]+x3"), 15, "{%]0mz");
                        }
                    }
                    break;
                }
                if (this.owner.endpoint != null) {
                    this.owner.endpoint.skippedRerequests.moveBy(1L);
                }

                if (this.owner.reliable) {
                    Log2.log((Object) (this.owner.name + "{%]iVs" + toRequest + "{%]AO2"), 15, "{%]0mz");
                }
                rerequests.poll();
            }
            if (this.owner.endpoint != null) {
                this.owner.endpoint.rerequestBacklog.setPosition(rerequests.count());
            }
        }
        // After stop, if nothing was chosen above, the newest ping id from nextPong upward that
        // still has an outstanding segment supplies the request. For example, with nextPong 3,
        // getCount() 7 and outstanding {4→17}, ids 6 and 5 are tried, then 4, and segment 17 is
        // requested.
        if (!req.hasRequest && wasInterrupted) {
            for (long i = pings.getCount() - 1; i >= nextPong; i--) {
                final Long r = (Long) outstanding.getKeyFor(new Long(i));
                if (r != null) {

                    if (this.owner.reliable) {
                        Log2.log((Object) (this.owner.name + "{%]3DQ" + r.longValue() + "{%]bYj"), 15, "{%]0mz");
                    }
                    req.request = r.longValue();
                    req.hasRequest = true;
                    break;
                }
            }
        }
        pings.assignPingId(req);
        // With maxDelayedAcks 2, a pingCount of 0 gives 2, 1 or 2 gives 1, and 3 or more gives 0;
        // any request gives 0.
        return req.hasRequest ? 0 : ((pingCount == 0) ? 2 : (pingCount <= config.maxDelayedAcks ? 1 : 0));
    }

    private boolean requestSegment(final DataPacket req, long toRequest) {
        boolean result = true;
        Preconditions.checkArgument(scheduler.isReady());
        final long l = pings.nextPingId(2);
        // A result of -1 from nextPingId means no ping id is available, so the segment is not
        // requested and stays queued.
        if (l == -1) {
            result = false;
        } else {
            // Keyed by ping id; queueMissingSegments queues the segment again once that id is
            // acknowledged while the entry is still here.
            outstanding.put(new Long(l), new Long(toRequest));
            req.request = toRequest;
            req.hasRequest = true;
        }
        return result;
    }

    /**
     * @param in
     * @return 10000 once the packet is handled, otherwise an error code.
     */
    int process(final DataPacket in) {
        boolean ahead = false;
        // With dropProbability 25, about 25 packets in 1000 are ignored while still reporting
        // 10000.
        if (config.dropProbability != 0) {
            if (BinaryUtil.random.nextInt(1000) < config.dropProbability) {
                return 10000;
            }
        }
        // process must not run between stop and the next serviceRequest.
        Preconditions.checkArgument(!interrupted);
        if (in.syn && in.hasData) {
            // A repeated opening packet must carry the sequence number of the first one.
            if (segments != null) {
                if (in.sendSeq != lastSent) {
                    if (this.owner.enabled) {
                        Log2.log((Object) (this.owner.name + "{%]Hpg"),
                                 15,
                                 "{%]0mz");
                    }
                    return 40104;
                }
            } else {
                // The first opening packet with data fixes the starting sequence number and
                // creates both windows from it. Later opening packets with a different number fail
                // with 40104.
                lastSent = in.sendSeq;
                segments = new ReceiveWindow(4, in.sendSeq, 4611686018427387904L, true, true,
                                             this.owner.name + " new segments:", this.owner);
                window = new SequenceWindow(this.owner.name, in.sendSeq, this.owner, config);
                segments.setUpper(4611686018427387903L);
            }
        }
        // Any packet that arrives before the first opening packet with data fails with 40104.
        if (segments == null) {
            if (this.owner.enabled) {
                Log2.log((Object) (this.owner.name + "{%]BmU"), 15, "{%]0mz");
            }
            return 40104;
        }
        if (in.hasData) {
            // A data packet at exactly windowEnd is only logged: the segments, the window and
            // pingCount do not change.
            if (in.sendSeq == window.windowEnd()) {
                if (this.owner.compressed) {
                    Log2.log((Object) (this.owner.name + "{%]JQz"), 15, "{%]0mz");
                }
            } else if (in.sendSeq >= window.windowEnd()) {
                if (this.owner.enabled) {
                    Log2.log((Object) (this.owner.name + "{%]BdA"), 10, "{%]0mz");
                }
                return 40104;
            } else {
                outstanding.removeByKey(new Long(in.sendSeq));
                segments.receive(in.sendSeq, false);
                final int result = window.receive(in);
                // A result of 40120 from the sequence window is returned before pingCount changes;
                // -1 marks the packet as ahead for delivery.
                if (result == 40120) {
                    return 40120;
                } else if (result == -1) {
                    ahead = true;
                }
                // Each accepted data packet adds one. An opening packet jumps the count to
                // maxDelayedAcks + 1, so the next serviceRequest returns 0.
                pingCount = in.syn ? (config.maxDelayedAcks + 1) : pingCount + 1;
            }
        } else if (in.sendSeq != 0) {
            // A packet with no data but a nonzero sendSeq records sendSeq - 1 with the flag set to
            // true; sendSeq 0 records nothing.
            segments.receive(in.sendSeq - 1, true);
        }
        pings.lookup(in);
        final int waitingCount = queueMissingSegments();
        scheduler.deliverAt(in, pings.getCapacity() - 1,
                            ahead);
        // Only a nonzero count updates the backlog and reports the loss. If onPacketLoss returns
        // true, one more ping id is consumed.
        if (waitingCount > 0) {
            if (this.owner.endpoint != null) {
                this.owner.endpoint.rerequestBacklog.setPosition(rerequests.count());
            }
            if (scheduler.onPacketLoss(waitingCount,
                                  pings.getCount())) {
                pings.nextPingId(1);
            }
        }
        // When the ping capacity passes the last sampled id, the time since the previous sample
        // goes to pingInterval, the sink is closed and a fresh ping id starts the next sample. The
        // very first pass only starts sampling.
        if (pings.getCapacity() > lastSequence) {
            final long now = clock.nowMillis();
            if (lastSequence != -1) {
                if (this.owner.endpoint != null) {
                    this.owner.endpoint.pingInterval.setPosition(now - lastTimestamp);
                }
                scheduler.close();
            }
            lastSequence = pings.nextPingId(1);
            lastTimestamp = now;
        }
        return 10000;
    }

    void stop() {
        // Does nothing before the first opening packet. Otherwise it skips the segments to the
        // highest one received, resets pings, queues whatever is missing and sets interrupted.
        if (segments != null) {
            segments.skipToMaxReceived();
            pings.reset();
            queueMissingSegments();
            interrupted = true;
            scheduler.flush();
        }
    }

    /**
     * Queues for rerequest the segments the receive window reports missing
     * and those whose request went unanswered up to the last acknowledged ping.
     *
     * @return The number of segments queued.
     */
    private int queueMissingSegments() {
        final LongList missing = segments.drainMissing();
        int queued = 0;
        for (int i = 0; i < missing.getSize(); i++) {
            queued++;
            final Long seq = missing.get(i);
            if (this.owner.reliable) {
                Log2.log((Object) (this.owner.name + "{%]9NX" + seq.longValue() + "{%]g5v"), 15, "{%]0mz");
            }
            if (this.owner.endpoint != null) {
                this.owner.endpoint.gapRerequests.moveBy(1L);
            }
            rerequests.insert(seq);
        }
        final long acked = pings.getHighestAcked();
        // nextPong walks every ping id up to the highest acknowledged one, and each id still in
        // outstanding has its segment queued again. For example, with nextPong 5, acked 7 and
        // outstanding {6→42}, segment 42 is queued and nextPong ends at 8.
        while (nextPong <= acked) {
            final Long seq = (Long) outstanding.removeByValue(new Long(nextPong));
            if (seq != null) {
                queued++;
                if (this.owner.reliable) {
                    Log2.log((Object) (this.owner.name + "{%]9NX" + seq + "{%]a3E" + nextPong + "{%]A3D" + acked), 15, "{%]0mz");
                }
                if (this.owner.endpoint != null) {
                    this.owner.endpoint.expiredRequests.moveBy(1L);
                }
                rerequests.insert(seq);
            }
            nextPong += 1;
        }
        return queued;
    }

    SegmentScheduler(final ConnectionOptions c,
                     final ProtocolConfig cfg,
                     final TimeSource tk,
                     final PacketSink s) {
        owner = c;
        config = cfg;
        clock = tk;
        pings = new PingSequence(c);
        scheduler = s;
    }

    boolean hasNextPacket() {
        return window != null && window.hasNextPending();
    }

    void reset(final DataPacket connect) {
        pingCount = 0;
        scheduler.deliver(connect);
    }

    String describe() {
        final TextBuffer buff = new TextBuffer();
        buff.appendString("  Ping: " + pings.describe() + "\n");
        buff.appendString("  Received segments: " + (segments == null ? "" : segments.describe()) + "\n");
        buff.appendString("  To rerequest: " + StringFormat.objectArrayToString(rerequests.toArray()) + "\n");
        buff.appendString("  Outstanding requests: {");
        for (final CollectionCursor it = outstanding.keys(); it.hasNext();) {
            final Object key = it.next();
            final Object value = outstanding.getKeyFor(key);
            buff.appendString("(" + key + "," + value + "),");
        }
        buff.appendString("}\n");
        buff.appendString("  nextPongRequest: " + nextPong);

        return buff + "";
    }

    Packet nextPacket() {
        return window == null ? null : window.nextPending();
    }

    boolean isSending() {
        return window == null ? false : window.begin();
    }

    boolean isAwaiting() {
        return window != null && window.isComplete();
    }

    /**
     * Both windows are created together, so segments is non-null whenever window is. Returns the
     * high water mark only while it differs from the highest segment received, otherwise -1.
     */
    long getBehind() {
        return window != null && segments.getMaxReceived() != window.getHighWater() ? window.getHighWater() : -1;
    }

    /**
     * A prioritised list of missing segments to request.
     */
    private final PriorityHeap rerequests = new PriorityHeap(Comparisons.LONG_ORDER, 8);

    /**
     * Maps ping IDs to the segments requested with them.
     */
    private final BiMap outstanding = new BiMap();

    private PingSequence pings;

    /**
     * Sequence number carried by the opening packet.
     */
    private long lastSent = -1;

    /**
     * Tracks ordered payload received by this component.
     */
    private ReceiveWindow segments;

    /**
     * Ping id that ends the current interval sample; -1 before the first sample.
     */
    private long lastSequence = -1;

    private long lastTimestamp = 0;

    private long nextPong;

    /**
     * Data packets counted since reset; this count decides the result of serviceRequest.
     */
    private int pingCount = 0;

    private SequenceWindow window;

    private final TimeSource clock;

    private ConnectionOptions owner;

    private ProtocolConfig config;

    private PacketSink scheduler;

}
