package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * One HTTP request. It connects to the route (the endpoint's node, or the proxy for proxied
 * types), lets an PooledHttpConnection send the request there and takes the response that handler
 * reads. When the connection closes with keep-alive and nothing in flight, ConnCloseTask connects
 * again along the same route.
 */
public final class HttpClientRequest extends ConnectionSource
{
    private final ConnectionContext context;
    private final ConnectionType type;
    private final HttpRequestHeader request;
    PooledHttpConnection activeConnection;
    boolean keepAlive;
    boolean established;
    /** Set once the response has arrived. */
    boolean ready;
    /** Runs when the response has arrived, before this request finishes. */
    Runnable responseTask;
    private Stoppable readHandler;
    private final Runnable closeTask = new ConnCloseTask(this);

    public HttpClientRequest(ConnectionContext context, HttpEndpoint dest, ConnectionType type,
        HttpRequestHeader request)
    {
        super(context.config, dest);
        this.context = context;
        this.type = type;
        this.request = request;
    }

    /**
     * A request to the proxy of the type itself, such as a CONNECT for a tunnel.
     */
    public HttpClientRequest(ConnectionContext context, ConnectionType type, HttpRequestHeader request)
    {
        this(context, new HttpEndpoint(type.proxyAddress, request.getPath(), type.proxyAddress.toString()),
            type, request);
    }

    @Override
    protected void begin()
    {
        // Plain HTTP proxies take the request themselves; otherwise it goes to the endpoint's node.
        ContainerNode route = (type != null && type.httpProxy && !type.proxyTunnel)
            ? new TcpEndpoint(type.proxyAddress)
            : transport.target;
        connectTo(route);
    }

    private void connectTo(ContainerNode route)
    {
        ResultFuture future = route.resolveWithCallback(context, ConnectionType.DIRECT, null);
        future.submit(new HttpConnectionStarter(this, future, route, null));
    }

    /**
     * Called by the handler with the response to this request.
     */
    void accept(HttpResponse response)
    {
        connection = response;
        ready = true;
        keepAlive = activeConnection != null && activeConnection.keepAlive;
        if (responseTask != null)
            responseTask.run();
        applyState(40001);
    }

    public HttpResponse getResponse()
    {
        return connection;
    }

    /**
     * The connection the response came on, e.g. the tunnel after a CONNECT.
     */
    public ChannelHandler getConnectionChannel()
    {
        return activeConnection == null ? null : activeConnection.channel;
    }

    @Override
    public HttpBodyStream getPool()
    {
        return activeConnection == null ? null : activeConnection.pool;
    }

    @Override
    public String describe(String prefix)
    {
        return prefix + request.getMethod() + " " + transport;
    }

    @Override
    public long getTimeout()
    {
        return 60000L;
    }

    @Override
    public String getName()
    {
        return request.getMethod();
    }

    /**
     * Reads the response body; 0 while no response is there, -1 once it is all read.
     */
    @Override
    public int readLimited(RingBuffer out, int limit)
    {
        if (connection == null)
            return 0;
        ByteReader body = connection.getBodyStream();
        if (body == null || body.isEmpty())
            return -1;
        return out.appendFrom(body, Math.min(limit, body.length()));
    }

    @Override
    public void setReadHandler(Stoppable handler)
    {
        readHandler = handler;
    }

    @Override
    public void clearReadHandler(Stoppable handler)
    {
        if (readHandler == handler)
            readHandler = null;
    }

    @Override
    public boolean isReadInterested()
    {
        return readHandler != null;
    }

    /**
     * The request as it goes on the wire: header and body.
     */
    static ByteReader getRequestBytes(HttpClientRequest c)
    {
        return c.request.toBuffer();
    }

    /**
     * The connection is up and the request sent: the handler now waits for its response, and the
     * close task watches the connection.
     */
    static void finishSetup(HttpClientRequest c)
    {
        c.established = true;
        c.activeConnection.setActiveRequest(c);
        c.activeConnection.submit(c.closeTask);
    }

    static HttpClientRequest pendingRequest(HttpClientRequest c)
    {
        return c.activeConnection == null ? null : c.activeConnection.activeRequest;
    }

    static void reconnect(HttpClientRequest c, ContainerNode route)
    {
        c.connectTo(route);
    }

    /**
     * Gives up the connection: it is closed and, without a response yet, the request fails with
     * 40025. The reason names the part that gave up, e.g. "conn".
     */
    static void release(HttpClientRequest c, Object connection, String reason)
    {
        if (connection instanceof StatusListener3)
            ((StatusListener3) connection).close();
        c.activeConnection = null;
        if (!c.ready)
            c.applyState(40025);
    }
}
