package prirono;

import prirono.collections.util.ObjectCollection;
import prirono.util.ByteReader;
import prirono.util.ByteSink;
import prirono.util.RingBuffer;

/**
 * Reads HTTP responses from one pooled body stream to an endpoint and hands each response to the
 * active request.
 */
public final class PooledHttpConnection extends SequentialTaskRunner implements Stoppable, Reloadable, Runnable
{
    String errorMessage;
    private RingBuffer buffer;
    HttpClientRequest activeRequest;
    private long retryDelay;
    PendingRequests connectionTask;
    boolean finished = false;
    boolean keepAlive = false;
    final ConnectionContext context;
    final ContainerNode endpoint;
    final ChannelHandler channel;
    final HttpBodyStream pool;

    /**
     * An outstanding request fails first, then a stored error. Otherwise the buffered response is
     * processed, and if the handler is still open it reattaches to the session for the next
     * request unless retryDelay has reached 10000.
     */
    void scheduleRetry(){
        if(hasEnded())
            ;
        else if(activeRequest != null)
            fail("{%]xtI");
        else if(errorMessage != null)
            fail(errorMessage);
        else{
            onReadyToRead();
            if(!hasEnded()){
                if(retryDelay < 10000){
                    setActiveRequest((HttpClientRequest)null);
                    context.getSession().submit(this);
                }
                else
                    fail("{%]WX0");
            }
        }
    }

    @Override
    public void run()
    {
        // Only acts while still registered with a connection task after closing. onShutdown clears
        // that registration.
        if(connectionTask != null && isInProgress())
        {
            applyState(40120);
        }
    }

    PooledHttpConnection(ResultFuture domain, ContainerNode host)
    {
        super(domain.getScheduler());
        context = domain.config;
        endpoint = host;
        channel = domain.getResultChannel();
        channel.getOption(2, Boolean.TRUE);
        pool = new HttpBodyStream(channel, false, 30000);
        adopt(pool);
    }

    void attachBuffer(ByteReader listener)
    {
        if(!hasEnded())
        {
            // The buffer and read handler are created for the first listener only. reload nulls
            // the buffer once it is empty, so a later call creates them again.
            if(buffer == null){
                buffer = new RingBuffer();
                channel.setWriteHandler((Reloadable)this);
            }
            listener.accept(buffer);
        }
    }

    @Override
    public void onReadyToRead()
    {
        {
            int res = pool.getState();
            // In state 1, leftover body bytes are read into the session's shared buffer and
            // discarded, clearing it on each pass. Zero bytes means wait for more data; a negative
            // count means the stream ended.
            if(res == 1)
            {
                RingBuffer bufferCache = context.getSession().buffer;
                for(;;)
                {
                    bufferCache.clear();
                    int read = pool.readLimited(bufferCache, 
                        bufferCache.writableBytes());
                    if(read == 0)
                        return;
                    if(read < 0)
                        break;
                }
            }
            int status = pool.getState();
            // A non-zero state after draining fails the handler: state 2 with 40103, any other
            // state with 40025.
            if(status != 0)
            {
                switch(status)
                {
                case 2:
                    Log2.log((Object)(this+"{%]JKj"), 15, "{%]kc4");
                    applyState(40103);
                    break;
                default: 
                    Log2.log((Object)("{%]xT5"+this+"{%]akB"+res+"{%]q54"+
                        status), 5, "{%]kc4");
                    applyState(40025);
                }
            }
            else{
                retryDelay = 0;
                HttpClientRequest target = activeRequest;
                final boolean connectionContext;
                connectionContext = target == null || target.ready;
                HttpResponse response = (HttpResponse)pool.readOnce(
                    connectionContext);
                if(response != null)
                {
                    pool.clearReadHandler((Stoppable)this);
                    activeRequest = null;
                    // A response with no active request is unexpected and fails the handler with
                    // 40104.
                    if(target == null)
                    {
                        Log2.log((Object)(this+"{%]vQD"+response.getStatusLine()), 
                            12, "{%]kc4");
                        applyState(40104);
                    }
                    else{
                        // Keeps the first error message and does not overwrite it.
                        if(errorMessage == null && !response.isValid())
                            errorMessage = "{%]iXv";
                        if(pool.getState() == 0)
                            retryDelay = 0;
                        else{
                            // The remaining body length becomes retryDelay. An unknown length
                            // (negative) becomes Long.MAX_VALUE, which exceeds the 10000 limit in
                            // scheduleRetry, so the handler fails instead of reattaching.
                            retryDelay = response.getContentLength();
                            if(retryDelay < 0)
                                retryDelay = Long.MAX_VALUE;
                        }
                        if(response.getVersion() == "HTTP/1.1")
                            keepAlive = true;
                        target.accept(response);
                    }
                }
            }
        }
    }

    @Override
    public void reload()
    {
        while(channel.read((ByteSink)buffer)>0);
        if(buffer.isEmpty())
        {
            channel.clearWriteHandler((Reloadable)this);
            buffer = null;
        }
    }

    @Override
    protected void onShutdown()
    {
        // Leaves the scheduler and this endpoint's waiting list. An emptied list is removed, so
        // the map holds no empty lists.
        timer.cancel(this);
        if(connectionTask != null)
        {
            ObjectCollection waiting = (ObjectCollection)
                connectionTask.pending3.remove(endpoint);
            if(waiting != null)
            {
                waiting.removeKey(this);
                if(waiting.isEmpty())
                    connectionTask.pending3.remove(endpoint);
            }
            connectionTask = null;
        }
    }

    void fail(String message)
    {
        adoptOutcome(ProxyError.create(40029, message));
    }

    /**
     * Every change of active request, including to null, attaches this handler as the pool
     * listener.
     */
    void setActiveRequest(HttpClientRequest request)
    {
        activeRequest = request;
        pool.setReadHandler((Stoppable)this);
    }

    /**
     * Sends the request bytes on the channel.
     */
    void sendRequest(ByteReader request)
    {
        channel.read(request);
    }

    /**
     * Waits for the response to the request without marking its setup finished.
     */
    void listen(HttpClientRequest request)
    {
        setActiveRequest(request);
    }

    @Override
    public String toString()
    {
        return "{%]w92"+endpoint;
    }
}
