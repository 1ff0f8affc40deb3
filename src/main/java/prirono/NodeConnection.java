/*
 * Serves a FramedChannel bound to one UDP address and routes frames by the sender's HostPort2 key.
 * Incoming writes and accepts refresh a last-activity time and then pass the packet to the
 * subclass's accept. A frame matches only when its size is zero and its key equals the node's
 * address. sizeFor decides how long the channel is kept: a full day for the local address on a
 * preferred port, otherwise up to 300000 ms after the last activity.
 */
package prirono;

import prirono.util.RingBuffer;

public abstract class NodeConnection extends FramedChannel implements RequestFilter {

    protected NodeConnection(final Program ctx, final UdpAddress udpServer2) {
        super(ctx, udpServer2);
        this.address = udpServer2;
        // Times are kept as truncated ints and compared by subtraction, so differences stay
        // correct across int overflow.
        this.lastActivity = (int) ctx.nowMillis();
    }

    private void touch() {
        final int now = timer.nowAsInt();
        // The time only moves forward: with now 900 and lastActivity 1000, 1000 is kept.
        if (now - this.lastActivity >= 0) {
            this.lastActivity = now;
        }
    }

    @Override
    public final boolean write(final PacketBuffer frame, 
            final RingBuffer buffer,
            final int contentSize,
            final ChannelAddress from) {
        touch();
        // A sender that is not a UdpAddress is logged and refused with false.
        if (from instanceof UdpAddress) {
            return accept(frame, buffer, contentSize, ((UdpAddress) from).address);
        }
        Log2.log("{%]hoD" + this + "{%]dzd" + from, 5, "{%]ZSx");
        return false;
    }

    @Override
    protected final boolean matchesFrame(final ChannelAddress node, 
            final RingBuffer data, 
            final int frameSize, 
            final Object key) {
        // key is dereferenced here, so it must not be null.
        return frameSize == 0 && node instanceof UdpAddress && key.equals(((UdpAddress) node).address);
    }

    @Override
    public final boolean accept(final PacketBuffer packet, 
            final RingBuffer frame, 
            final int len,
            final Object from) {
        touch();
        // The cast requires from to be a HostPort2; anything else throws ClassCastException.
        return accept(packet, frame, len, (HostPort2) from);
    }

    @Override
    protected final ChannelAddress parseRequest(final RingBuffer buffer,
            final int packetHash,
            final Object header) {
        // Only hash 0 is valid here, the same condition matchesFrame uses.
        Preconditions.checkState(packetHash == 0);
        return new UdpAddress((HostPort2) header);
    }

    /**
     * @return true if packet was accepted.
     */
    abstract protected boolean accept(final PacketBuffer packet, 
            final RingBuffer frame, 
            final int kind,
            final HostPort2 from);

    @Override
    public final FramedChannel createChannel(final Program sp, final Listener key) {
        // Only logs and returns null; no subchannel is created here.
        Log2.log("{%]RaE", 5, "{%]ZSx");
        return null;
    }

    @Override
    public final int sizeFor(final long now) {
        int timeLeft = 0;
        final SocketSystem s = timer.getConnectionContext().owner;
        final HostPort2 destination = address.address;
        // If the destination is the system's own address and its port is in preferredUdpPorts,
        // 86400000 ms is returned without looking at activity.
        if (destination.matchesAddress(s.getAddress())) {
            for (final int p : s.config.preferredUdpPorts) {
                if (p == destination.getPort()) {
                    return 86400000;
                }
            }
        }
        // Example: now 10000 and lastActivity 4000 give an age of 6000 and 294000 ms left. An age
        // of 300000 or more, or below -2000, gives 0.
        int lastActivityAge = (int) now - this.lastActivity;
        if (lastActivityAge < -2000 || lastActivityAge >= 300000) {
            timeLeft = 0;
        } else {
            timeLeft = 300000 - lastActivityAge;
        }
        return timeLeft;
    }

    public static NodeConnection create(final ConnectionContext ctx,
            final UdpAddress dlc,
            final int id,
            final String netid) {
        // Returns a BootstrapStage already failed with the given id and netid.
        final BootstrapStage bootstrapStage = new BootstrapStage(ctx.config, dlc);
        bootstrapStage.failWithMessage(id, netid);
        return bootstrapStage;
    }

    protected final void deliver(final PooledFrame frame,
            final long mtid,
            final byte[] data,
            final int len,
            final HostPort2 interfaze) {
        // Unlike touch, this sets the activity time from mtid unconditionally, even if that time
        // is older.
        this.lastActivity = (int) mtid;
        frame.initialize(mtid, data, len, interfaze, this);
    }

    @Override
    public ChannelAddress getRequest() {
        return this.getNodeValue();
    }

    @Override
    public ConfigNode getRouteInfo() {
        return this.getNodeValue();
    }

    @Override
    protected final int frameHash(final RingBuffer buffer, 
            final int frameSize,
            final Object key) {
        // The hash depends only on the key; the buffer and frame size are ignored.
        return prirono.UdpAddress.scrambleKey(key.hashCode());
    }

    public final UdpAddress getNodeValue() {
        return this.address;
    }

    private final UdpAddress address;
    private int lastActivity;
}
