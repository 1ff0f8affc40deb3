package prirono;

import prirono.util.ByteSequence;

/**
 * Read side of an HTTP stream session: the client's fetch request is held here, waiting, until
 * the owner has data for it; a SessionWorker then answers it with the owner's content.
 */
public final class HttpReadStream
{
  private final DuplexChannel owner;
  private final HttpExchange sender;
  private boolean waiting = true;

  HttpReadStream(DuplexChannel owner, HttpExchange sender)
  {
    this.owner = owner;
    this.sender = sender;
  }

  static void setWaiting(HttpReadStream stream, boolean waiting)
  {
    stream.waiting = waiting;
  }

  static DuplexChannel getOwner(HttpReadStream stream)
  {
    return stream.owner;
  }

  static HttpExchange getSender(HttpReadStream stream)
  {
    return stream.sender;
  }

  /**
   * A response with the status and body, uncached like the other stream replies.
   */
  static HttpResponse buildResponse(HttpReadStream stream, int status, ByteSequence body)
  {
    HttpResponse response = new HttpResponse();
    response.setStatusCode(status);
    response.setProtocol("HTTP/1.1");
    response.addHeader("Cache-Control", "no-cache");
    response.setBodyObject(body);
    return response;
  }
}
