/*
 * Turns a request's pool stream into a ChannelHandler: a NullChannel with the pool's wrapped
 * outcome while the pool is in progress, otherwise the socket extracted from it, or a NullChannel
 * with the internal-error outcome when there is no pool. Subclasses supply getPool; create always
 * builds an HttpClientRequest.
 */
package prirono;

import prirono.util.RingBuffer;

public abstract class ConnectionSource extends AbstractRequest
{
    public final ChannelHandler openSource()
    {
        HttpBodyStream q = getPool();
        ChannelHandler res;
        if(q != null)
            if(q.isInProgress())
                res = new NullChannel(timer, ProxyError.wrap(q));
            else{
                // extractSocket may hand back leftover bytes in this buffer; they are written into
                // a BufferStream so they reach the caller, reusing the result when it already is
                // one.
                RingBuffer y1 = new RingBuffer();
                res = q.extractSocket(y1);
                if(!y1.isEmpty()){
                    if(!(res instanceof BufferStream))
                        res = new BufferStream(res);
                    ((BufferStream)res).writeFully(y1);
                }
            }
        else{
            // No pool: the request and its connection are logged and the caller still gets a
            // channel, carrying the internal-error outcome.
            Log2.log((Object)(this+"{%]PDO"+getConnection()), 5, "{%]ZSx");
            res = new NullChannel(timer, TaskTypes.internalErrorOutcome);
        }
        return res;
    }

    protected ConnectionSource(Program svc, HttpEndpoint dest)
    {
        super(svc, dest);
    }

    public static ConnectionSource create(ConnectionContext c, HttpEndpoint dest,
        ConnectionType src, HttpRequestHeader reader)
    {
        // Always creates an HttpClientRequest.
        return new HttpClientRequest(c, dest, src, reader);
    }

    public abstract HttpBodyStream getPool();
}
