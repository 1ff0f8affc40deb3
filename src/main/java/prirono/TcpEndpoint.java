/*
 * Describes a TCP host and port as a configuration node that can open listeners, connect directly
 * or through an HTTP CONNECT proxy, and write itself to XML. resolveWithCallback chooses the path
 * by connection type. No type gives a future with code 40027, a proxied type tunnels through
 * connectViaProxy, and any other type goes to connectDirect, which checks the port and runs or
 * queues a DeliverTask. rebind and open return this instance when nothing changes and otherwise
 * build a copy with new attributes, a new reuse flag or a NAT-resolved address.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MapTable;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class TcpEndpoint extends ContainerNode {

    public final HostPort2 address;
    public final boolean reuseAddress;

    @Override
    public void writeXml(final ConfigNode parent, final XmlNode xml) {
        // When the parent accepts this endpoint, only the attributes are written, into the given
        // element and into its attribute table, instead of a nested element from the superclass.
        if (parent.accepts(this)) {
            addXmlAttributes(xml);
            addXmlAttributes(xml.getAttributes2());
        } else {
            super.writeXml(parent, xml);
        }
    }

    @Override
    public int getRouteCost() {
        return 60;
    }

    public TcpEndpoint(final HostPort2 hostPort2, final boolean reuseAddress) {
        super(null);
        Preconditions.checkArgument(hostPort2 != null);
        this.address = hostPort2;
        this.reuseAddress = reuseAddress;
    }

    @Override
    public Listener2 open(final ConnectionContext context) {
        if (context.owner.config.logEnabled) {
            Log2.log("{%]rN1" + this, 15, "{%]ZSx");
        }
        // Compared by reference: if the NAT result is the same object, this node is kept; any
        // other result gets a new endpoint with the same reuse flag.
        HostPort2 address2 = context.owner.config.nat.resolve(address);
        TcpEndpoint addr = (address2 == address) ? this : new TcpEndpoint(address2, reuseAddress);
        return FilteredChannel.wrap(this, context.owner.network.create(context, addr));
    }

    private static ResultFuture connectDirect(final ConnectionContext context,
            final TcpEndpoint tcpAddress,
            final ConnectionType ct,
            final RingBuffer buffer) {
        final ResultFuture future = new ResultFuture(context, tcpAddress, buffer);
        if ((tcpAddress.address.getPort() & 0xffff0000) != 0) {
            // Reject ports outside 0..65535.
            Log2.log("{%]QVq" + tcpAddress + "{%]gh/", 15, "{%]ZSx");
            future.applyState(40003);
            return future;
        }
        final Runnable task = new DeliverTask(context, future, ct, tcpAddress);
        // Without a limiter, the DeliverTask runs at once on the caller's thread; with one, it is
        // queued together with its future.
        if (context.owner.limiter == null) {
            task.run();
        } else {
            context.owner.limiter.enqueue(future, task);
        }
        return future;
    }

    public TcpEndpoint(final HostPort2 c) {
        this(c, false);
    }

    @Override
    public ContainerNode rebind(final Transformer2 t) {
        TcpEndpoint addr = this;
        MapCollection keys = t.reconcile(this);
        // Under fullFlow, an endpoint with reuseAddress always loses the flag. Otherwise a copy is
        // made only when reconcile returns different attributes, and the copy keeps the flag.
        if (t == Transformer2.fullFlow && reuseAddress) {
            addr = new TcpEndpoint(this, false, keys);
        } else if (keys != attributes) {
            addr = new TcpEndpoint(this, reuseAddress, keys);
        }
        return addr;
    }

    private XmlNode addXmlAttributes(final XmlNode x) {
        x.setAttribute("ipp", this.address.toString());
        // reuseAddr is written only when it is set, so its absence means false.
        if (reuseAddress) {
            x.setAttribute("reuseAddr", "true");
        }
        return x;
    }

    /**
     * The same attributes as {@link #addXmlAttributes(XmlNode)}, written into an attribute table.
     */
    private MapTable addXmlAttributes(final MapTable table) {
        table.put("ipp", this.address.toString());
        if (reuseAddress) {
            table.put("reuseAddr", "true");
        }
        return table;
    }

    @Override
    public ResultFuture resolveWithCallback(final ConnectionContext conex, final ConnectionType ct,
            final RingBuffer buffer) {
        if (conex.owner.config.logEnabled) {
            Log2.log("{%]Z1I" + this + "{%]OvC" + ct, 15, "{%]ZSx");
        }
        // For example, a null ct gives 40027 at once, and a proxied ct tunnels to the host:port
        // string from address.toString().
        return ct == null ? ResultFuture.create(conex, this, 40027)
                : ct.isProxied() ? connectViaProxy(conex, this, address.toString(), ct, buffer)
                        : connectDirect(conex, this, ct, buffer);
    }

    /** @param ct
     *            is the proxy you want to use. */
    public static ResultFuture connectViaProxy(final ConnectionContext context, final ContainerNode node,
            final String hostPort, final ConnectionType ct, final RingBuffer buffer) {
        // ct must have proxyTunnel set. The CONNECT request targets hostPort over HTTP/1.1 and is
        // enqueued on the future under the name "proxy-tunnel" before the response task is set and
        // the request is started.
        Preconditions.checkArgument(ct.proxyTunnel);
        final ResultFuture future = new ResultFuture(context, node, buffer);
        final HttpClientRequest httpConnection = new HttpClientRequest(context, ct,
                new HttpRequestHeader("CONNECT", hostPort, "HTTP/1.1"));
        future.enqueueNamed(httpConnection, "proxy-tunnel");
        httpConnection.responseTask = new ProxyResponseTask(httpConnection, future, hostPort);
        httpConnection.start();
        return future;
    }

    @Override
    public int combinedFlags() {
        return 2;
    }

    @Override
    protected XmlNode buildXml(final ObjectHashMap context) {
        return addXmlAttributes(new XmlNode("tcp", context));
    }

    @Override
    public String describe() {
        return (this.address.getPort() == 80) ? "http://" + this.address.getHost() : "http://" + this.address;
    }

    @Override
    public int hashCode() {
        // Only the address feeds the hash, so endpoints that differ only in reuseAddress or
        // attributes hash alike.
        return this.address.hashCode() ^ 0x9fE28A62;
    }

    private TcpEndpoint(final TcpEndpoint tcpAddress, final boolean reuseAddress, final MapCollection keys) {
        // The address comes from the source endpoint, but the attributes come from keys.
        super(keys);
        this.address = tcpAddress.address;
        this.reuseAddress = reuseAddress;
    }

    @Override
    public HostPort2 getRootAddress() {
        return this.address;
    }

    @Override
    public boolean hasWildcardPort() {
        // Port 0 counts as a wildcard.
        return this.address.getPort() == 0;
    }

    @Override
    public boolean accepts(final Object o) {
        // Matching compares addresses only, through matchesEndpoint; reuseAddress is not compared.
        return o instanceof TcpEndpoint && address.matchesEndpoint(((TcpEndpoint) o).address);
    }

    @Override
    public ConfigNode getParent() {
        return null;
    }

    @Override
    public TextAppender transform(final TextAppender appender) {
        // Written as TCP: followed by the address.
        return appender.appendOrNull("TCP:").appendObject(address);
    }
}
