package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.util.ByteSequence;
import prirono.util.Runnables;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * A node wrapping an HttpEndpoint that opens HTTP/1.0 sessions through its "/init" path.
 */
public final class Http10Stream extends ContainerNode
{
    protected HttpEndpoint parent;

    private Http10Stream(HttpEndpoint parent,
                         MapCollection extra)
    {
        super(extra);
        this.parent = parent;
    }

    @Override
    public ResultFuture resolveWithCallback(ConnectionContext transport,
                                            ConnectionType callback,
                                            RingBuffer payload)
    {
        if (transport.owner.config.logEnabled) Log2.log("{%]Z1I" + this, 15, "{%]ZSx");
        ResultFuture future = new ResultFuture(transport, this);
        // The client id is the wall-clock milliseconds as decimal text, so 12345 gives
        // "/init/12345". Two calls within the same millisecond share an id.
        String clientId = newClientId();
        HttpRequestHeader header = new HttpRequestHeader();
        header.setMethod("POST");
        header.addHeader("Cache-Control", "no-cache");
        header.addHeader("octo-accept", "octo-http10-clientid");
        header.setVersion("HTTP/1.0");
        header.setPath("/init/" + clientId);
        // Without a payload the request still declares Content-Length 0.
        if (payload != null)
        {
            header.setBodyObject((ByteSequence) payload);
        }
        else
        {
            header.setContentLength(0L);
        }
        Log2.log("{%]Zpq" + clientId + "{%]TE3" + this + "{%]dTz" + header.takePragmaText(), 15, "{%]ZSx");
        DigestSessionHandler session = this.parent.openConnection(transport, callback, header);
        // The session is registered as cleanup on the future. Http10TunnelOpenTask handles the outcome
        // once the session is done.
        future.submit(Runnables.toRunnable((StatusListener3) session));
        session.submit(new Http10TunnelOpenTask(this, future, session, callback, clientId));
        return future;
    }

    @Override
    public final ConfigNode getParent()
    {
        return parent;
    }

    @Override
    public final ContainerNode rebind(Transformer2 mapper)
    {
        // Returns this unless the mapper changed the parent or the attributes, so unchanged trees
        // keep their identity.
        HttpEndpoint newParent = mapper.applyToEndpoint(parent);
        MapCollection newExtra = mapper.reconcile(this);
        if ((newParent != parent) || (newExtra != this.attributes))
        {
            return new Http10Stream(newParent, newExtra);
        }
        return this;
    }

    @Override
    public Listener2 open(ConnectionContext transport)
    {
        if (transport.owner.config.logEnabled) Log2.log("{%]rN1" + this, 15, "{%]ZSx");
        RouteChannel proxy = new RouteChannel(transport, this);
        proxy.attach(new HttpEndpoint(parent.target, parent.path + "/init", parent.host, parent.nodelayMode).resolveWith(transport, new ClientRequestHandler(this, transport, proxy)),
                      "base-http",
                      false);
        return proxy;
    }

    @Override
    protected final XmlNode buildXml(ObjectHashMap table)
    {
        XmlNode node = parent.toXml();
        // With no attributes and a plain "http" parent, the parent element is renamed. Otherwise
        // it is wrapped as a child.
        if (table.isEmpty() && node.getName() == "http")
        {
            node.setName("http10stream");
        }
        else
        {
            LinkedEntryList children = new LinkedEntryList();
            children.add(node);
            node = new XmlNode("http10stream", table, children);
        }
        return node;
    }

    @Override
    protected final boolean accepts(Object other)
    {
        if (!(other instanceof Http10Stream)) return false;
        Http10Stream conn = (Http10Stream) other;
        // Only the parent is compared; attributes do not affect accepts.
        return parent.equals(conn.parent);
    }

    @Override
    public final int getRouteCost()
    {
        // The rank is the parent's plus 300, so PriorityComparator orders this node after its
        // parent.
        return 300 + parent.getRouteCost();
    }

    private String newClientId()
    {
        return Long.toString(SystemClock3.wallClockMillis());
    }

    @Override
    public final TextAppender transform(TextAppender b)
    {
        // Text form: the parent's text followed by ":http10".
        return parent.transform(b).appendOrNull(":http10");
    }

    public Http10Stream(HttpEndpoint parent)
    {
        // The public constructor requires an authorized parent and starts without extra
        // attributes.
        this(parent.allowingEmptyPost(), null);
    }

    @Override
    public final int hashCode()
    {
        // The hash depends only on the parent, consistent with accepts.
        return 0x124937 ^ parent.hashCode();
    }

}
