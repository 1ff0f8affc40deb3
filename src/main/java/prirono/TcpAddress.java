package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MapTable;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * Config node for a TCP host and port. accepts() and hashCode() depend on the address alone, not
 * on attributes.
 */
public final class TcpAddress extends ContainerNode {
    public final HostPort address;

    @Override
    public boolean accepts(Object other) {
        return other instanceof TcpAddress && this.address.equals(((TcpAddress)other).address);
    }

    private TcpAddress(TcpAddress source, MapCollection attributes) {
        super(attributes);
        this.address = source.address;
    }

    public TcpAddress withTransform(Transformer2 transformer) {
        MapCollection reconciled = transformer.reconcile(this);
        // Returns this when the transformer hands back the same attribute map, so no copy is made.
        return reconciled != this.attributes?new TcpAddress(this, reconciled):this;
    }

    public TcpAddress(HostPort address) {
        super(null);
        this.address = address;
    }

    @Override
    protected XmlNode buildXml(ObjectHashMap map) {
        // The port is written as a decimal string next to the host, then the attributes are
        // appended.
        map.put("host", this.address.getHost());
        map.put("port", Integer.toString(this.address.getPort()));
        this.collectAttributes((MapTable)map);
        return new XmlNode("tcp", map);
    }

    @Override
    public ResultFuture resolveWithCallback(ConnectionContext context, ConnectionType type, RingBuffer data) {
        if(context.owner.config.logEnabled) {
            Log2.log((Object)("{%]Z1I" + this + "{%]OvC" + type), 15, "{%]ZSx");
        }

        // A null type, or a connector returning null, falls through to a future carrying 40027.
        if(type != null) {
            if(type.isProxied()) {
                // Proxied types connect through TcpEndpoint, passing the address as text.
                return TcpEndpoint.connectViaProxy(context, this, this.address.toString(), type, data);
            }

            ResultFuture future = context.owner.network.open(context, this.address, data);
            if(future != null) {
                return future;
            }
        }

        return ResultFuture.create(context, this, 40027);
    }

    @Override
    public int hashCode() {
        // XOR with a nonzero constant keeps this hash distinct from the bare HostPort hash.
        return this.address.hashCode() ^ 0x77ef5bc2;
    }

    @Override
    public Listener2 open(ConnectionContext context) {
        // Listening always fails with 40106, because a symbolic hostname cannot be bound.
        return RouteChannel.create(context, this, "Cannot listen on symbolic hostname", 40106);
    }

    @Override
    public int getRouteCost() {
        return 160;
    }

    @Override
    public ConfigNode getParent() {
        return null;
    }

    @Override
    public int combinedFlags() {
        return 2;
    }

    @Override
    public String describe() {
        // Port 80 is left out of the URL. Other ports use the full address text.
        return this.address.getPort() == 80?"http://" + this.address.getHost():"http://" + this.address;
    }

    @Override
    public ContainerNode rebind(Transformer2 transformer) {
        return this.withTransform(transformer);
    }

    @Override
    public TextAppender transform(TextAppender out) {
        return out.appendOrNull("TCP:(").appendObject(this.address).appendChar(')');
    }
}
