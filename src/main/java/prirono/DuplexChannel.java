package prirono;

import prirono.util.ByteData;
import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * Serving side of one HTTP stream session, attached by ResourceHandler for each init request. The
 * client's uploads arrive through the HttpResponseWriter on the session path plus "/write" and
 * are read from this channel; data written to this channel waits for the client to fetch it.
 */
public final class DuplexChannel extends AbstractReader {
  private final HttpStreamTransport local;
  private final HttpStreamTransport remote;
  private final StreamParams sink;
  private final HttpResponseWriter writer;
  private final RingBuffer outgoing = new RingBuffer();
  private final boolean http11;
  private boolean writeFinished;
  boolean dataRequested;

  /**
   * The writer is attached and started at once, so bytes that came with the init request are
   * readable before the first upload. mode and sessionId give the stream parameters, as the
   * client's PeerSession gets them from the init reply.
   */
  public DuplexChannel(Program program, HttpStreamTransport local, HttpStreamTransport remote,
      ConnectionContext context, HttpEndpoint endpoint, ByteReader input, boolean http11, int mode,
      int sessionId) {
    super(program);
    this.local = local;
    this.remote = remote;
    this.http11 = http11;
    this.sink = new StreamParams(mode, sessionId);
    this.writer = new HttpResponseWriter(this, program, context, endpoint, input);
    attach(this.writer);
    this.writer.start();
  }

  public String getLocalName() {
    return String.valueOf(this.local);
  }

  public String getRemoteName() {
    return String.valueOf(this.remote);
  }

  public ContainerNode getLocal() {
    return this.local;
  }

  public ContainerNode getRemote() {
    return this.remote;
  }

  /**
   * Reads what the client uploaded; -1 once its last request (FIN) has been served.
   */
  public int readLimited(RingBuffer data, int limit) {
    if (this.writeFinished && !this.writer.canWrite())
      return -1;
    return this.writer.write((RingBuffer) data, limit);
  }

  /**
   * Queues the chunk for the client, up to limit bytes.
   */
  public int readInto(ByteReader chunk, int limit) {
    return this.outgoing.appendFrom(chunk, Math.min(limit, chunk.length()));
  }

  public int available() {
    return 32768;
  }

  public Object getOption(int i, Object obj) {
    return null;
  }

  protected void onStart() {
  }

  /**
   * Finishing stops the upload side; queued outgoing data stays until fetched.
   */
  protected void onFinish() {
    detach(this.writer);
    this.writer.close();
  }

  public String toString() {
    return new StringBuilder(http11 ? "HTTP/1.1 " : "HTTP/1.0 ").append(getLocalName()).append(" <- ")
        .append(getRemoteName()).toString();
  }

  static void finishWrite(DuplexChannel d) {
    d.writeFinished = true;
  }

  static StreamParams sinkOf(DuplexChannel d) {
    return d.sink;
  }

  /**
   * The bytes written to the channel that wait for the client to fetch them.
   */
  static RingBuffer outgoingOf(DuplexChannel d) {
    return d.outgoing;
  }

  static void release(DuplexChannel d) {
    d.close();
  }
}
