package prirono;

import prirono.util.RingBuffer;

/**
 * Sub-channel holding one id in a MultiSlotChannel. The registered flag records whether this
 * instance still holds its slot.
 */
public final class RegisteredChannel extends FramedChannel {
    private final KeyedRequest packet;
    private final MultiSlotChannel registry;
    private final int channelId;
    private boolean registered;

    private RegisteredChannel(Program program, KeyedRequest packet, MultiSlotChannel registry, int slots) {
        super(program, packet);
        this.packet = packet;
        this.registry = registry;
        this.channelId = packet.index;
        // Failing to register terminates with 40106 and leaves registered false, so handleEvent
        // never releases the slot.
        if(registry.registerSlot(this.channelId, this, slots)) {
            this.registered = true;
        } else {
            this.applyState(40106);
        }

    }

    @Override
    public FramedChannel createChannel(Program program, Listener handler) {
        RegisteredChannel channel;
        if(!this.isInProgress()) {
            // A channel that is not running yields null.
            Log2.log((Object)("{%]WEK" + this + "{%]Qk6" + this.describe()), 15, "{%]ZSx");
            channel = null;
        } else {
            // The replacement registers with 5 slots. This instance clears registered before
            // terminating, so its handleEvent skips releaseSlot.
            channel = new RegisteredChannel(program, this.packet, this.registry, 5);
            channel.setHandler(handler);
            this.registered = false;
            this.applyState(40036);
        }

        return channel;
    }

    @Override
    protected int frameHash(RingBuffer data, int length, Object context) {
        // negative ids carry a two-byte prefix
        int payloadLength = this.channelId < 0?length - 2:length;
        // For example, id -3 with length 10 sizes the inner packet at 8 bytes, then combines that
        // with the id through hashPair.
        return KeyedRequest.hashPair(this.registry.channel.frameHash(data, payloadLength, context), this.channelId);
    }

    @Override
    protected Object transform(int event, Object argument) {
        if(this.registered) {
            this.registry.releaseSlot(this.channelId, this);
        }

        return super.transform(event, argument);
    }

    @Override
    protected ChannelAddress parseRequest(RingBuffer data, int length, Object context) {
        // A negative id decodes a PrefixedGram over length minus 2; a non-negative id decodes a
        // ThresholdGridgram over the full length.
        return this.channelId < 0?new PrefixedGram(this.channelId, this.registry.channel.parseRequest(data, length - 2, context)):new ThresholdGridgram(this.channelId, this.registry.channel.parseRequest(data, length, context));
    }

    @Override
    protected boolean matchesFrame(ChannelAddress request, RingBuffer data, int length, Object context) {
        // Requires a KeyedRequest with the same id whose inner request matches at the
        // prefix-adjusted length.
        return request instanceof KeyedRequest && ((KeyedRequest)request).index == this.channelId && this.registry.channel.matchesFrame(((KeyedRequest)request).inner, data, this.channelId < 0?length - 2:length, context);
    }

    @Override
    public ChannelAddress getRequest() {
        return this.packet;
    }

    @Override
    public int sizeFor(long time) {
        // Falls back to 1000 when the registry has no channel.
        return this.registry.channel == null?1000:this.registry.channel.sizeFor(time);
    }

    @Override
    public ConfigNode getRouteInfo() {
        return this.getRequest();
    }

    @Override
    public boolean write(PacketBuffer buffer, RingBuffer data, int length, ChannelAddress request) {
        if(request instanceof KeyedRequest) {
            KeyedRequest keyed = (KeyedRequest)request;
            if(this.channelId < 0 && keyed.index == this.channelId) {
                // The id is prepended for the inner channel, and the two bytes are skipped again
                // afterwards.
                data.prependShort(this.channelId);
                boolean accepted = this.registry.channel.write(buffer, data, length, keyed.inner);
                data.skip(2L);
                return accepted;
            }

            // Any non-negative keyed index goes straight to acceptDirect with no prefix.
            if(keyed.index >= 0) {
                return this.registry.channel.writeWith(data, keyed.inner);
            }
        }

        // Anything else is logged and rejected.
        Log2.log((Object)("{%]hoD" + this.getRequest() + "{%]dzd" + request), 5, "{%]ZSx");
        return false;
    }

    /**
     * The extra parameter is ignored; this delegates to the private constructor.
     */
    RegisteredChannel(Program program, KeyedRequest packet, MultiSlotChannel registry, int slots, RegisteredChannel unused) {
        this(program, packet, registry, slots);
    }
}
