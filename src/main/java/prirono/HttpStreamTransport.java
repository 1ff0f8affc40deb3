package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.util.ByteSequence;
import prirono.util.RingBuffer;
import prirono.util.Runnables;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * A node wrapping an HttpEndpoint that opens HTTP stream sessions through its "/init" path. The
 * init request carries the init payload and the highest mode this side speaks; the reply names
 * the session (HttpResponseTask reads it, ResourceHandler writes it on the serving side).
 */
public final class HttpStreamTransport extends ContainerNode
{
    private static final byte[] INIT_PAYLOAD = { 'H', 'S', 'T', 'I', 'N', 'I', 'T', 2 };

    // The highest mode offered; ResourceHandler caps what it answers at the same value.
    private static final int MAX_MODE = 2;

    final HttpEndpoint endpoint;
    final MapCollection config;

    public HttpStreamTransport(HttpEndpoint endpoint, MapCollection config)
    {
        super(config);
        this.endpoint = endpoint;
        this.config = config;
    }

    public HttpStreamTransport(HttpEndpoint endpoint)
    {
        this(endpoint, null);
    }

    static byte[] getInitPayload()
    {
        return INIT_PAYLOAD;
    }

    @Override
    public ResultFuture resolveWithCallback(ConnectionContext transport,
                                            ConnectionType callback,
                                            RingBuffer payload)
    {
        ResultFuture future = new ResultFuture(transport, this, payload);
        // The body is the init payload followed by the mode byte.
        RingBuffer body = new RingBuffer();
        body.writeBytes(INIT_PAYLOAD);
        body.writeByte(MAX_MODE);
        HttpRequestHeader header = new HttpRequestHeader();
        header.setMethod("POST");
        header.addHeader("Cache-Control", "no-cache");
        header.setVersion("HTTP/1.1");
        header.setPath(endpoint.path + "/init");
        header.setBodyObject((ByteSequence) body);
        SizedCache request = endpoint.connect(transport, callback, header);
        // The request is cleanup of the future until HttpResponseTask takes its reply.
        future.submit(Runnables.toRunnable((StatusListener3) request));
        request.submit(new HttpResponseTask(this, future, request));
        return future;
    }

    @Override
    public final ConfigNode getParent()
    {
        return endpoint;
    }

    @Override
    public final ContainerNode rebind(Transformer2 mapper)
    {
        // Unchanged endpoint and attributes keep this node's identity.
        HttpEndpoint newEndpoint = mapper.applyToEndpoint(endpoint);
        MapCollection newExtra = mapper.reconcile(this);
        if ((newEndpoint != endpoint) || (newExtra != this.attributes))
        {
            return new HttpStreamTransport(newEndpoint, newExtra);
        }
        return this;
    }

    @Override
    public Listener2 open(ConnectionContext transport)
    {
        // Serves the "/init" path; each init request gets its own session channel.
        HttpEndpoint init = endpoint.withPath(endpoint.path + "/init");
        ResourceHandler handler = new ResourceHandler(this, transport, init);
        handler.attach(init.resolve(transport), "http-stream", false);
        return handler;
    }

    @Override
    protected final XmlNode buildXml(ObjectHashMap table)
    {
        XmlNode node = endpoint.toXml();
        if (table.isEmpty() && node.getName() == "http")
        {
            node.setName("httpstream");
        }
        else
        {
            LinkedEntryList children = new LinkedEntryList();
            children.add(node);
            node = new XmlNode("httpstream", table, children);
        }
        return node;
    }

    @Override
    protected final boolean accepts(Object other)
    {
        return (other instanceof HttpStreamTransport)
                && endpoint.equals(((HttpStreamTransport) other).endpoint);
    }

    @Override
    public final int getRouteCost()
    {
        // Ranked after its endpoint, like Http10Stream.
        return 300 + endpoint.getRouteCost();
    }

    @Override
    public final TextAppender transform(TextAppender b)
    {
        return endpoint.transform(b).appendOrNull(":stream");
    }

    @Override
    public final int hashCode()
    {
        return 0x5a17e3 ^ endpoint.hashCode();
    }
}
