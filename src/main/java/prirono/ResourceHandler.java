/*
 * Serves HTTP requests that open duplex channels. Each request gets a fresh sequence number, a 200
 * reply carrying that number, a mode byte and its low 32 bits, and a new DuplexChannel on a path
 * ending in the number. The mode comes from the byte after the init payload when the body starts
 * with that payload; otherwise it is 1. onEnd switches the link to an endpoint whose path is the
 * given one without its "/init" suffix. Sequence numbers start at a random int and count up.
 */
package prirono;

import prirono.util.ArrayUtils;
import prirono.util.ByteReader;
import prirono.util.ByteSequence;
import prirono.util.EndOfInputException;
import prirono.util.BinaryUtil;
import prirono.util.RingBuffer;
import prirono.util.StringFormat;

public final class ResourceHandler extends RouteChannel implements Registry
{
  final HttpStreamTransport outer;
  private final ConnectionContext evt;
  private final HttpEndpoint requestKey;
  HttpStreamTransport link;
  private long counter;
  
  @Override
  protected void onEnd(ConfigNode next)
  {
    // The handler's own node is ignored. Any other node must be an HttpEndpoint whose path ends in
    // "/init", or the state check fails; "/a/init" becomes "/a".
    if (next != this.requestKey)
    {
      HttpEndpoint endpoint = (HttpEndpoint)next;
      String e = endpoint.path;
      Preconditions.checkState(e.endsWith("/init"));
      HttpEndpoint or2 = endpoint.withPath(StringFormat.chop(e, "/init".length()));
      this.link = new HttpStreamTransport(or2, this.outer.config);
      setRoute(this.link);
    }
  }
  
  @Override
  public void onMessage(HttpExchange exchange)
  {
    long sequence = nextId();
    // seqLow is the low 32 bits of the sequence.
    int seqLow = (int)(sequence & 0xFFFFFFFF);
    ByteReader body = exchange.getRequest().getBodyStream();
    int mode;
    // Only a body longer than the init payload is checked for it. A body of exactly the payload's
    // length has no room for a mode byte and gets mode 1.
    if (body.length() > HttpStreamTransport.getInitPayload().length) {
      try {
        if (ArrayUtils.equalsBytes(body.getBytes(0, HttpStreamTransport.getInitPayload().length), HttpStreamTransport.getInitPayload())) {
          body.skip((long) HttpStreamTransport.getInitPayload().length);
          mode = body.read();
        }
        else if (body.readIntAt(0) == 1861205949) {
          Log2.log((Object) new StringBuilder().append(this).append("{%]eQr").toString(), 5, "{%]kIw");
          mode = 1;
        }
        else
        {
          mode = 1;
        }
      } catch (EndOfInputException exception) {
        Log2.log((Object) new StringBuilder().append("{%]Rhv").append(exchange.getLocalAddress().toString()).toString(), 10, "{%]kIw");
        exchange.notFound();
        return;
      }
    }
    else
    {
      mode = 1;
    }
    
    // Modes above 2 are capped, so 5 becomes 2. A mode of 0 or below is answered with not found.
    int min = Math.min(mode, 2);
    if (min < 1)
    {
      Log2.log((Object) new StringBuilder().append("{%]Rhv").append(exchange.getLocalAddress().toString()).append("{%]fAW").toString(), 10, "{%]kIw");
      exchange.notFound();

    }
    else
    {
      // Reply body: the sequence as decimal text, the capped mode byte, then seqLow.
      RingBuffer buffer = new RingBuffer();
      buffer.writeString(Long.toString(sequence));
      buffer.writeByte(min);
      buffer.writeInt(seqLow);
      String protocol = exchange.getRequest().getVersion();
      // Replies with HTTP/1.1 only when the request used it; otherwise HTTP/1.0.
      boolean http11 = (protocol != null) && (protocol.equalsIgnoreCase("HTTP/1.1"));
      
      HttpResponse response = new HttpResponse();
      response.setStatusCode(200);
      response.setProtocol(http11 ? "HTTP/1.1" : "HTTP/1.0");
      response.setHeader("Cache-Control", "no-cache");
      response.setContentType("application/octet-stream");
      response.setBodyObject((ByteSequence) buffer);
      HostPort2 hostPort = exchange.getLocalAddress().hostPort();
      exchange.send(response);
      // The channel path is the link's path, a slash and the sequence, so path /x with sequence 42
      // gives /x/42.
      HttpEndpoint endpoint = this.link.endpoint.withPath(new StringBuilder(String.valueOf(this.link.endpoint.path)).append("/").append(sequence).toString());
      HttpStreamTransport clientTransport = new HttpStreamTransport(new HttpEndpoint(hostPort, "/(client)", new StringBuilder().append("http://").append(hostPort.toString()).toString()));
      // The body is passed on from where reading stopped: just past the mode byte when the init
      // payload was present, otherwise unread.
      accept(null, new DuplexChannel(this.evt.config, this.link, clientTransport, this.evt, endpoint, body, http11, min, seqLow));
    }
  }
  
  private long nextId()
  {
    return this.counter++;
  }
  
  ResourceHandler(HttpStreamTransport outer, ConnectionContext context, HttpEndpoint node)
  {
    super(context, outer);
    this.outer = outer;
    this.evt = context;
    this.requestKey = node;
    this.link = outer;
    // Sequence numbers start from a random int rather than a fixed value.
    this.counter = BinaryUtil.random.nextInt();
  }
  
  @Override
  public int getMaxSize(String key)
  {
    // Every key gets the same 1048576-byte limit.
    return 1048576;
  }
}
