/*
 * A ContainerNode with no parent, no flags and no rebinding, labelled a null address when opened;
 * NULL_STREAM is a shared instance. Opening it yields a RouteChannel created with code 40106, and
 * resolving it yields a ResultFuture created with code 40003. Its text form is its name in
 * parentheses.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class NullStream extends ContainerNode {
    public static final ContainerNode NULL_STREAM = new NullStream("null-stream");
    final String name;

    public ConfigNode getParent() {
        return null;
    }

    protected XmlNode buildXml(ObjectHashMap attributes) {
        if (name != "")
            attributes.put("why", name);
        return new XmlNode("unknown", attributes);
    }

    public Listener2 open(ConnectionContext context) {
        return RouteChannel.create(context, this, "Null address", 40106);
    }

    public int combinedFlags() {
        return 0;
    }

    /**
     * Rebinding returns the same node, since it holds nothing to map.
     */
    public ContainerNode rebind(Transformer2 callback) {
        return this;
    }

    public NullStream(String name) {
        super(null);
        this.name = name;
    }

    public int hashCode() {
        return name.hashCode();
    }

    public ResultFuture resolveWithCallback(ConnectionContext context,
            ConnectionType options, RingBuffer attachment) {
        return ResultFuture.create(context, this, 40003);
    }

    public TextAppender transform(TextAppender appender) {
        return appender.appendChar('(').appendOrNull(name).appendChar(')');
    }

    public int getRouteCost() {
        // A fixed cost of 1000, whatever the name.
        return 1000;
    }

    protected boolean accepts(Object type) {
        // Only this very instance is accepted, by identity.
        return type == this;
    }

}
