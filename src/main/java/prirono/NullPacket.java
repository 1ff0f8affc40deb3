/*
 * A StreamFactory2 that stands for no address and carries only a reason text. The streams it
 * builds are ChannelListeners failing with 40106 and "Null address", and its sessions are
 * RequestHandles with 40003. Its XML form is an "unknown" element. Binding it to any policy
 * returns the same object, and it accepts only itself.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class NullPacket extends StreamFactory2 {

    /**
     * Shared instance with the reason "null-packet", so its text form is "(null-packet)".
     */
    public static final StreamFactory2 NULL_PACKET = new NullPacket("null-packet");

    final String reason;

    public NullPacket(final String _reason) {
        super(null);
        reason = _reason;
    }

    @Override
    protected XmlNode buildXml(final ObjectHashMap attrs) {
        if (reason != "") {
            attrs.put("why", reason);
        }
        return new XmlNode("unknown", attrs);
    }

    @Override
    public ProtocolListener buildStream(final ConnectionContext context) {
        return ChannelListener.create(context.config, this, "Null address", 40106);
    }

    @Override
    public int getRouteCost() {
        return 1000;
    }

    @Override
    public int combinedFlags() {
        return 0;
    }

    @Override
    public RequestHandle buildSession(final ConnectionContext context,
                                      final ConnectionType type,
                                      final RingBuffer buffer) {
        return RequestHandle.create(context, this, 40003);
    }

    @Override
    public StreamFactory2 bindSource(final Transformer2 pnp) {
        return this;
    }

    @Override
    public ConfigNode getParent() {
        return null;
    }

    @Override
    public TextAppender transform(final TextAppender ye) {
        // Renders as the reason wrapped in parentheses.
        return ye.appendChar('(').appendOrNull(reason).appendChar(')');
    }

    @Override
    protected boolean accepts(final Object _o) {
        return _o == this;
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }

}
