/*
 * Carries a byte stream over HTTP/1.0 POST requests. Each chunk passed to readInto becomes a
 * DataStreamTask sent with a request whose path is a running counter, and a request to /FIN marks
 * the end. Incoming bytes come from the underlying session once the connected flag is set, and the
 * ready flag keeps a second chunk from being sent while one is outstanding. The constructor starts
 * a StreamSession transport over the session with a handshake task and a timeout. Static accessors
 * let the helper tasks read and change the private state.
 */
package prirono;

import prirono.util.ArrayUtils;
import prirono.util.ByteReader;
import prirono.util.EndOfInputException;
import prirono.util.RingBuffer;

public final class HttpTunnelChannel extends AbstractReader
{

    /**
     * Reuses the one header held in request, created on first use with POST, no-cache and
     * HTTP/1.0. Only the path and body change per call, so a header returned earlier is
     * overwritten and must be used before the next build.
     */
    private HttpRequestHeader buildFinRequest()
    {
        if (request == null) {
            request = new HttpRequestHeader();
            request.setMethod("POST");
            request.setHeader("Cache-Control", "no-cache");
            request.setVersion("HTTP/1.0");
        }
        request.setPath("/FIN");
        request.setBody(ArrayUtils.EMPTY_BYTES);
        return request;
    }


    public ContainerNode getRemote()
    {
        return readSide;
    }

    /**
     * Returns -1 while isInProgress() holds and 0 before the session is connected; otherwise it
     * returns what the session read, adding positive counts to bytesReceived.
     */
    public int readLimited(RingBuffer buffer, int length)
    {
        int count;
        if (isInProgress()) {
            count = -1;
        }
        else if (connected) {
            count = session.readLimited(buffer, length);
            if (count > 0) {
                bytesReceived += count;
            }
        }
        else {
            count = 0;
        }
        return count;
    }

    /**
     * closeScheduled keeps the close task from being submitted twice; setClosing can clear it
     * again.
     */
    protected void onClose()
    {
        if (!closeScheduled) {
            getProgram().submit(closeTask);
            closeScheduled = true;
        }
    }

    /**
     * Starts a DataStreamTask over an empty reader with length 0 and a last argument of true,
     * where readInto passes false; FinalChunkDoneTask handles its completion, set after start and
     * attach as in readInto.
     */
    protected void onFinish()
    {
        try {
            DataStreamTask task = new DataStreamTask(this, ByteReader.EMPTY, 0, true);
            task.start();
            attach(task);
            task.setCompletion(new FinalChunkDoneTask(this, task));
        }
        catch (EndOfInputException e) {
            Log2.log(e.getMessage(), 5, "{%]Rt/");
        }
    }


    public String toString()
    {
        return "{%]fMq" + getLocal() + "{%]3bL" + getRemote();
    }

    private boolean isSendReady()
    {
        return ready;
    }

    /**
     * True while the tunnel is open and no request is in flight.
     */
    boolean isWritable()
    {
        return !isInProgress() && isSendReady();
    }

    /**
     * The last request finished: the write handler may send the next chunk.
     */
    void onReady()
    {
        drainWhile(false, isWritable());
    }


    public ContainerNode getLocal()
    {
        return writeSide;
    }

    public HttpTunnelChannel(Http10Stream readSide, HttpEndpoint endpoint, ConnectionType connector, ChannelHandler session, String baseUrl)
    {
        super(session.getProgram());
        ready = false;
        requestCounter = 0L;
        transport = null;
        bytesSent = 0L;
        bytesReceived = 0L;
        readyTask = new ClientHandshakeTask(this);
        sendTask = new StreamStarter(this);
        connected = false;
        closeScheduled = false;
        closeTask = new TunnelWritePumpTask(this);
        this.readSide = readSide;
        HostPort2 host = session.getLocal().getRootAddress();
        HttpEndpoint proxy = new HttpEndpoint(host, "/(client)", "http://" + host.toString());
        writeSide = new Http10Stream(proxy);
        this.baseUrl = baseUrl;
        this.endpoint = endpoint;
        this.session = session;
        this.connector = connector;
        transport = new StreamSession(session, false, false, true);
        attach(transport);
        transport.submit(readyTask);
        transport.start();
        transport.setTimeout(10000);
        attach(session);
        tryEnqueue(new TunnelTrafficLogTask(this));
    }


    /**
     * The handler is forwarded to the session only once connected, and is always passed to the
     * base reader as well.
     */
    public void clearReadHandler(Stoppable handler)
    {
        if (connected) {
            session.clearReadHandler(handler);
        }
        super.clearReadHandler(handler);
    }


    public void setReadHandler(Stoppable handler)
    {
        if (connected) {
            session.setReadHandler(handler);
        }
        super.setReadHandler(handler);
    }


    /**
     * Reports a fixed 32768, whatever is buffered.
     */
    public int available()
    {
        return 32768;
    }


    /**
     * Sends, rather than reads, up to length bytes from buffer as one chunk. ready is cleared
     * before the task starts, so later calls return 0 until it is set again. Example: length 100
     * with 40 bytes in buffer sends 40, adds 40 to bytesSent and returns 40. On
     * EndOfInputException it applies state 40025 and returns 0.
     */
    public int readInto(ByteReader buffer, int length)
    {
        int count;
        Preconditions.checkState(length >= 0);
        if (isInProgress() || !isSendReady()) {
            count = 0;
        }
        else {
            try {
                int size = Math.min(length, buffer.length());
                DataStreamTask task = new DataStreamTask(this, buffer, size, false);
                ready = false;
                task.start();
                attach(task);
                task.setCompletion(new ChunkSendDoneTask(this, task));
                bytesSent += size;
                count = size;
            }
            catch (EndOfInputException e) {
                Log2.log(e.getMessage(), 5, "{%]Rt/");
                applyState(40025);
                count = 0;
            }
        }
        return count;
    }

    private HttpRequestHeader buildDataRequest(byte contents[])
    {
        if (request == null) {
            request = new HttpRequestHeader();
            request.setMethod("POST");
            request.setHeader("Cache-Control", "no-cache");
            request.setVersion("HTTP/1.0");
        }
        request.setPath(nextPath());
        request.setBody(contents == null ? ArrayUtils.EMPTY_BYTES : contents);
        return request;
    }

    /**
     * Post-increments the counter, so data requests go to /0, then /1, and so on.
     */
    private String nextPath()
    {
        return "/" + requestCounter++;
    }


    public Object getOption(int option, Object current)
    {
        return session.getOption(option, current);
    }


    /**
     * Shared by both request builders.
     */
    private HttpRequestHeader request;
    protected boolean ready;
    private long requestCounter;
    private StreamSession transport;
    private long bytesSent;
    private long bytesReceived;
    private final Runnable readyTask;
    private final Runnable sendTask;
    /**
     * Set through setConnectedOf; gates reads and handler forwarding to the session.
     */
    private boolean connected;
    private boolean closeScheduled;
    private final Runnable closeTask;
    private final Http10Stream readSide;
    private final Http10Stream writeSide;
    private String baseUrl;
    private HttpEndpoint endpoint;
    private ChannelHandler session;
    public ConnectionType connector;

    /**
     * Package-level accessors through which the helper tasks reach private state and methods.
     */
    static boolean adoptOf(HttpTunnelChannel tunnel, StateReader reader)
    {
        return tunnel.adopt(reader);
    }

    static void setEndpointOf(HttpTunnelChannel tunnel, HttpEndpoint endpoint)
    {
        tunnel.endpoint = endpoint;
    }

    static HttpEndpoint endpointOf(HttpTunnelChannel tunnel)
    {
        return tunnel.endpoint;
    }

    static long getBytesSent(HttpTunnelChannel tunnel)
    {
        return tunnel.bytesSent;
    }

    static void setBaseUrlOf(HttpTunnelChannel tunnel, String baseUrl)
    {
        tunnel.baseUrl = baseUrl;
    }

    static boolean attachHandoff(HttpTunnelChannel tunnel, StatusListener2 listener)
    {
        return tunnel.attach(listener);
    }

    static String baseUrlOf(HttpTunnelChannel tunnel)
    {
        return tunnel.baseUrl;
    }

    static ChannelHandler sessionOf(HttpTunnelChannel tunnel)
    {
        return tunnel.session;
    }

    static boolean checkCodeOf(HttpTunnelChannel tunnel, int code)
    {
        return tunnel.applyState(code);
    }

    static Runnable sendTaskOf(HttpTunnelChannel tunnel)
    {
        return tunnel.sendTask;
    }

    static void setConnectedOf(HttpTunnelChannel tunnel, boolean connected)
    {
        tunnel.connected = connected;
    }

    static void setClosing(HttpTunnelChannel tunnel, boolean closing)
    {
        tunnel.closeScheduled = closing;
    }

    static boolean isReady(HttpTunnelChannel tunnel)
    {
        return tunnel.isSendReady();
    }

    static HttpRequestHeader finRequestOf(HttpTunnelChannel tunnel)
    {
        return tunnel.buildFinRequest();
    }

    static HttpRequestHeader dataRequestOf(HttpTunnelChannel tunnel, byte contents[])
    {
        return tunnel.buildDataRequest(contents);
    }

    static StreamSession transportOf(HttpTunnelChannel tunnel)
    {
        return tunnel.transport;
    }

    static long getBytesReceived(HttpTunnelChannel tunnel)
    {
        return tunnel.bytesReceived;
    }
}
