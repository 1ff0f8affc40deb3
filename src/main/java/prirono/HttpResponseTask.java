package prirono;

import prirono.util.ByteReader;
import prirono.util.EndOfInputException;
import prirono.util.LocatedException;
import prirono.util.Runnables;
import prirono.util.XmlValues;

public class HttpResponseTask implements Runnable
{
    final HttpStreamTransport owner;

    private final ResultFuture response;
    private final SizedCache request;
    private String contentType;

    @Override
    public void run()
    {
        // The request has finished, so the response no longer needs it as cleanup.
        this.response.remove(Runnables.toRunnable((StatusListener3) this.request));
        if (this.request.isConnected())
        {
            HttpResponse reply = this.request.getCacheEntry();
            if (reply.getStatusCode() == 200)
            {
                ByteReader body = reply.getBodyStream();
                int mode;
                try
                {
                    // The body is a token followed by an optional int mode. A body that ends after
                    // the token means mode 1.
                    this.contentType = body.readToken();
                    boolean atEnd = body.isEmpty();
                    mode = atEnd ? 1 : body.readInt();
                }
                catch (EndOfInputException e)
                {
                    // A truncated body fails with 40104 and logs the first 256 bytes.
                    Log2.log(e, "{%]uiu\n" + reply.getBodyStream().head(256).dump(), 10, "{%]kIw");
                    this.response.applyState(40104);
                    return;
                }
                if ((this.contentType == null) || (this.contentType.length() == 0))
                {
                    Log2.log("{%]qIU" + this.owner + "{%]mNI", 10, "{%]kIw");
                    this.response.applyState(40104);
                    return;
                }
                // Only modes 1 and 2 are accepted.
                if ((mode < 1) || (mode > 2))
                {
                    Log2.log("{%]UUl" + mode + "{%]rRC2", 10, "{%]kIw");
                    this.response.applyState(40104);
                    return;
                }
                long value = 0L;
                // In mode 2 the token must also parse as a long literal that supplies the port. In
                // mode 1 the port stays 0.
                if (mode == 2) try
                                   {
                                       value = XmlValues.parseLongLiteral(this.contentType);
                                   }
                    catch (LocatedException e)
                    {
                        Log2.log("{%]qIU" + this.owner + "{%]mNI", 10, "{%]kIw");
                        this.response.applyState(40104);
                        return;
                    }
                int port = (int) (value & 0xFFFFFFFF);
                // The token becomes a path segment, so path "/x" with token "abc" gives "/x/abc".
                HttpEndpoint newRemote = new HttpEndpoint(this.owner.endpoint.target, this.owner.endpoint.path + "/" + this.contentType, this.owner.endpoint.host, this.owner.endpoint.nodelayMode);
                PeerSession peerHandler = new PeerSession(this.request.getScheduler(), this.owner, newRemote, mode, port);
                this.response.complete(peerHandler);
            }
            else
            {
                // Any status other than 200 fails with 40104.
                Log2.log("{%]x4K" + reply, 10, "{%]kIw");
                this.response.applyState(40104);
            }
        }
        else
        {
            // Transport failures pass on the request's own error, tagged "httprequest".
            this.response.adoptOutcome(ProxyError.wrapNamed(this.request, "httprequest"));
        }
    }

    HttpResponseTask(HttpStreamTransport owner,
                     ResultFuture response,
                     SizedCache request)
    {
        this.owner = owner;
        this.response = response;
        this.request = request;
    }
}
