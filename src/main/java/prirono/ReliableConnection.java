/*
 * Reliable, ordered packet connection built over a PacketChannel at layer 5. The constructor reads
 * the connection id as a ProtocolConfig option string and wires four parts: a ValueTracker for
 * send timing, a congestion-control PacketSink, a SegmentScheduler that tracks acks and yields
 * received packets, and a FlowWindow that buffers outgoing data. Both write and onPacket end in
 * drainInbound, which repeatedly builds a DataPacket from window data and ack state and sends it,
 * or holds back a bare ack behind timer 4. An incoming rst, or a packet that is rejected or fails
 * processing, closes the connection with a status code, and timer 3 triggers a resend cycle.
 */
package prirono;

import prirono.util.ObjectPair;

public final class ReliableConnection extends /* layer 5 */ ConnectionBase implements Connection {


    @Override
    public boolean isReady() {
        return ackTracker.hasNextPacket();
    }


    /**
     * The segment is the smaller of remoteMtu (if known) and maxTcpPacketSize, minus 50, with a
     * floor of 300. Example: 1400 and 1000 give 950, while 320 gives 270 and is raised to 300.
     */
    @Override
    public int getSegmentSize() {
        final short paddedSegment = 300;
        int size = config.maxTcpPacketSize;
        // The smaller value is taken in int and narrowed to short before 50 is subtracted.
        if (remoteMtu != 0) size = (short) Math.min(remoteMtu, size);
        size -= 50;
        final short segmentSize = (short) size;
        if (segmentSize < paddedSegment) {
            Log2.log((Object) ("{%]eqF" + (int) segmentSize + "{%]Wun"), 15, "{%]0mz");
            return paddedSegment;
        }
        return segmentSize;
    }


    private ReliableConnection(final PacketChannel channel, final String connectionId,
                               final ConnectionOptions holder, final short maxTcpPacketSize) {
        super(channel, 5, holder);
        if (holder.compressed) Log2.log((Object) (holder.name + "{%]TOI"), 15, "{%]0mz");
        // The connection id also serves as the option string, so its comma-separated entries set
        // the protocol parameters.
        config = ProtocolConfig.parse(connectionId, maxTcpPacketSize);
        if (config.dropProbability != 0) {
            Log2.log((Object) (holder.name + "{%]mLY" + config.dropProbability), 15, "{%]0mz"); // DATA PACKET DROPPING
        }
        // Integer.MIN_VALUE is the unset default, so the flags change only when debugMask was
        // given.
        if (config.debugMask != Integer.MIN_VALUE) holder.setFlags(config.debugMask);

        // The order follows the dependencies: the transmitter is passed to the SegmentScheduler,
        // and the ValueTracker to the FlowWindow.
        sendState = new ValueTracker(holder, config);
        transmitter = config.congestionControl.connect(holder, config, this);
        ackTracker = new SegmentScheduler(holder, config, this, transmitter);
        windowManager = new FlowWindow(sendState, holder, config, this);
    }

    ReliableConnection(final PacketChannel channel, final String connectionId,
                       final ConnectionOptions holder, final short maxTcpPacketSize, final ReliableConnection ignored) {
        // The extra argument is not used.
        this(channel, connectionId, holder, maxTcpPacketSize);
    }


    @Override
    public boolean write(final Packet base) {
        // Sending happens only when the window accepts the packet; false means it was not accepted
        // and nothing is sent.
        if (windowManager.submit(base)) {
            drainInbound();
            return true;
        }
        return false;
    }


    @Override
    public void setDeadline(final long limit) {
        windowManager.setLimit(limit);
    }


    void deliverPacket(final DataPacket packet) {
        if (context.closing && packet.isValid()) {
            Log2.log((Object) (context.name + "{%]nCs" + packet), 15, "{%]0mz");
        }
        if (context.ordered) {
            Log2.log((Object) ("{%]bGg" + context.name + "{%]Zce" + packet), 15, "{%]0mz");
        }
        channel.sendPacket(packet);
    }


    private void drainInbound() {
        while (!finished) {
            final DataPacket response = new DataPacket();
            // Each pass starts a fresh packet carrying the next timing sample from sendState.
            response.rttSample = sendState.advance();
            final boolean hasData = windowManager.fillPacket(response);
            // A nonzero result means the packet must carry an ack.
            final int ackResult = ackTracker.serviceRequest(response);
            final boolean ackNeeded = ackResult != 0;
            // The first packet bearing fin sets drained when the scheduler still awaits data;
            // finSeen keeps this to a single time.
            if (response.fin && !finSeen) {
                finSeen = true;
                if (ackTracker.isAwaiting()) {
                    if (context.compressed) {
                        Log2.log((Object) (context.name + "{%]jQ8"), 15, "{%]0mz");
                    }
                    drained = true;
                } else {
                    if (context.compressed) {
                        Log2.log((Object) (context.name + "{%]ODq"), 15, "{%]0mz");
                    }
                }
            }
            // Window data while isInputDone() is false closes the connection with 40120 and stops
            // the loop.
            if (hasData && !isInputDone()) {
                if (context.compressed) {
                    Log2.log((Object) (context.name + "{%]QzD"), 15, "{%]0mz");
                }
                close(40120);
                break;
            }
            // A bare ack is delayed unless timer 4 has already fired. A result of 1 from the idle
            // state arms timer 4 for ackTimeout ms, the pending sequence state is reported, and
            // nothing is sent now.
            if (!hasData && ackNeeded && retransmitState != 2) {
                if (ackResult == 1 && retransmitState == 0) {
                    retransmitState = 1;
                    channel.setTimerAfter(4, config.ackTimeout);
                }
                sendPending();
                break;
            }
            // This packet goes out now, so an armed ack timer is set to 0 and the state returns to
            // idle.
            if (retransmitState == 1)
                channel.setTimerAfter(4, 0);
            retransmitState = 0;
            // The packet is recorded in the scheduler and sent, then timer 3 is armed for
            // sendState.current().
            ackTracker.reset(response);
            deliverPacket(response);
            channel.setTimerAfter(3, sendState.current());
        }
    }


    private void sendPending() {
        final boolean buffered = !windowManager.isBufferEmpty();
        // While the window still buffers data, -1 is passed in place of the window start.
        super.updateSeq(buffered ? -1 : windowManager.getWindowStart(), ackTracker.getBehind());
    }


    @Override
    public Object control(final int token, final Object options) {
        // Token 3 sets flags, 7 replaces the receiver stats endpoint and returns it, 8 sets the
        // idle timeout and 9 hands an array to the transmitter. Other tokens do nothing, and every
        // token except 7 returns null; options of the wrong type fail with ClassCastException.
        switch (token) {
            case 3: {
                context.setFlags((Integer) options);
                break;
            }
            case 7: {
                if (context.endpoint != null) {
                    // The previous endpoint is closed before a new one is built from the Program
                    // and HostName pair.
                    context.endpoint.close();
                }
                final ObjectPair request = (ObjectPair) options;
                final Program parent = (Program) request.first;
                final HostName location = (HostName) request.second;
                final DelegatingTask receiverThread = parent.getNetworkQueue().wrap(location);
                context.endpoint = new ReceiverStats(parent, receiverThread);
                return context.endpoint;
            }
            case 8: {
                super.setIdleTimeout((Integer) options);
                break;
            }
            case 9: {
                if (options != null)
                    this.transmitter.deliverAll((Object[]) options);
                break;
            }
        }
        return null;
    }


    @Override
    public void onPacket(final BaseLocation packet) {
        if (context.closing && packet.isValid()) {
            Log2.log((Object) (context.name + "{%]4tu" + packet), 15, "{%]0mz");
        }
        if (context.broadcast) {
            Log2.log((Object) ("{%]HLC" + context.name + "{%]Zce" + packet), 15, "{%]0mz");
        }
        final DataPacket request = (DataPacket) packet;
        if (request.syn) {
            // The peer's mtu from syn becomes remoteMtu, which limits getSegmentSize.
            remoteMtu = request.mtu;
        }
        // A reset closes the connection with 40024 and skips every other step.
        if (request.rst) {
            close(40024);
        } else {
            sendState.applyRate(request.rttSample);
            // A packet the window rejects is answered with a reset, and the connection closes with
            // 40104.
            if (!windowManager.receive(request)) {
                relayPacket(request);
                close(40104);
            } else {
                final int status = ackTracker.process(request);
                // 10000 means the scheduler accepted the packet; any other value is used as the
                // close status.
                if (status != 10000) {
                    relayPacket(request);
                    close(status);
                } else {
                    // The connection finishes only when the window is closed and drained and
                    // tryFinish succeeds; otherwise output is pumped.
                    if (!windowManager.isClosedAndDrained() || !tryFinish()) {
                        drainInbound();
                    }
                }
            }
        }
    }


    @Override
    public void onTimerExpired(final int op) {
        // Timers that fire after shutdown are ignored.
        if (StatusCodes.isShutdownCode(state)) {
            return;
        }
        switch (op) {
            // Timer 3 counts a reset in the endpoint stats, restarts send timing, asks the window
            // to flush, stops the scheduler and sends again.
            case 3: {
                if (context.compressed) {
                    Log2.log((Object) (context.name + "{%]Mf4"), 15, "{%]0mz");
                }
                if (context.endpoint != null) context.endpoint.resets.moveBy(1L);
                sendState.reset();
                windowManager.requestFlush();
                ackTracker.stop();
                drainInbound();
                break;
            }
            case 4: {
                // Timer 4 fired: state 2 makes the next pass send a pending ack at once instead of
                // delaying it again.
                retransmitState = 2;
                drainInbound();
                break;
            }
            default: {
                super.onTimerExpired(op);
            }
        }
    }


    private void relayPacket(final DataPacket packet) {
        final DataPacket response = DataPacket.resetPacket(packet);
        // resetPacket may return null, in which case nothing is sent.
        if (response != null) deliverPacket(response);
    }


    @Override
    public Packet read() {
        return ackTracker.nextPacket();
    }


    @Override
    protected void close(final int statusCode) {
        super.close(statusCode);
        if (context.compressed && ackTracker != null) {
            Log2.log((Object) (context.name + "{%]O8+" + StatusCodes.describe(statusCode) + "{%]SEm" + ackTracker.describe()), 15, "{%]0mz");
        }
        // close drops the endpoint after closing it, while release only detaches it.
        if (context.endpoint != null) {
            context.endpoint.close();
            context.endpoint = null;
        }
    }


    @Override
    public void release() {
        if (context.endpoint != null) {
            context.endpoint.detach();
            context.endpoint = null;
        }
    }


    @Override
    public boolean isOpen() {
        return windowManager.shouldAck();
    }


    @Override
    public boolean hasSendRoom() {
        return windowManager.hasRoom();
    }


    @Override
    public void flush() {
        windowManager.queueOpeningPacket();
        drainInbound();
    }


    @Override
    public void close() {
        // With nothing sending, close is immediate with 40120. Otherwise a fin is queued if
        // possible, and the half-close is reported with whether data is still awaited and whether
        // the send buffer is empty.
        if (!ackTracker.isSending()) {
            close(40120);
            return;
        }
        if (windowManager.trySendFin()) {
            drainInbound();
        }
        onHalfClosed(!drained && ackTracker.isAwaiting(), windowManager.isBufferEmpty());
    }


    private boolean finished = false;

    public static final RPacketProtocol FACTORY_ONE = new RPacket2Codec();
    public static final RPacketProtocol FACTORY_TWO = new RPacket3Factory();
    public static final RPacketProtocol FACTORY_THREE = new Rpacket4Factory();
    /**
     * Stays zero until a syn arrives, and zero means getSegmentSize applies no peer limit.
     */
    private short remoteMtu;
    /**
     * Set when the fin goes out while the scheduler still awaits data; onHalfClosed is then told
     * that nothing more is awaited.
     */
    private boolean drained = false;
    private boolean finSeen = false;
    /** 0 idle, 1 ack timer armed, 2 ack timer fired */
    int retransmitState = 0;
    private ProtocolConfig config;
    private ValueTracker sendState;
    private PacketSink transmitter;
    private SegmentScheduler ackTracker;
    private FlowWindow windowManager;
}
