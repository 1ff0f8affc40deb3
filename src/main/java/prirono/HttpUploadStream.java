package prirono;

import prirono.util.ByteReader;
import prirono.util.ByteSequence;
import prirono.util.RingBuffer;

/**
 * Upload side of a client PeerSession: written chunks are framed with the session's stream
 * parameters and sent as POSTs to the session path plus "/write", one POST at a time. The last
 * POST after finish() carries the FIN pragma flag (HttpResponseWriter is the serving side).
 */
public final class HttpUploadStream extends KeyedCallbackBase {
  private static final int CAPACITY = 32768;

  private final PeerSession client;
  private final RingBuffer pending = new RingBuffer();
  private SizedCache activeStream;
  private boolean finishing;
  private boolean finSent;
  private final Runnable postTask = new ResponseTask(this);
  private final Runnable writeDoneTask = new PostDoneTask(this);
  private final Runnable closeTask = new CloseRunnable(this);

  public HttpUploadStream(PeerSession client, Program program) {
    super(program);
    this.client = client;
  }

  /**
   * Takes up to limit bytes of the chunk, as far as the buffer has room; -1 once finished.
   */
  public int write(ByteReader chunk, int limit) {
    if (this.finishing)
      return -1;
    int n = Math.min(Math.min(limit, chunk.length()), CAPACITY - this.pending.length());
    if (n <= 0)
      return 0;
    this.pending.appendFrom(chunk, n);
    postIfIdle();
    return n;
  }

  /**
   * No more data follows: the pending bytes go out, then a POST with the FIN flag.
   */
  public void finish() {
    this.finishing = true;
    postIfIdle();
  }

  public void stop() {
    if (this.activeStream != null)
      ((StatusListener3) this.activeStream).close();
    close();
  }

  private void postIfIdle() {
    if (this.activeStream == null && !this.finSent)
      this.timer.submit(this.postTask);
  }

  private HttpRequestHeader buildPost(ByteSequence head) {
    HttpEndpoint locator = PeerSession.getLocator(this.client);
    HttpRequestHeader request = new HttpRequestHeader("POST", locator.path + "/write", "HTTP/1.1");
    request.addHeader("Cache-Control", "no-cache");
    RingBuffer body = new RingBuffer();
    body.appendFrom((ByteReader) head);
    int n = this.pending.length();
    if (n > 0)
      body.appendFrom(PeerSession.getBufferSizes(this.client).frame(this.pending, n));
    else if (this.finishing) {
      request.addPragmaFlag("FIN");
      this.finSent = true;
    }
    request.setBodyObject((ByteSequence) body);
    return request;
  }

  private void startPost(HttpRequestHeader request, Runnable onOk) {
    this.activeStream = PeerSession.getLocator(this.client).connect(this.timer, request);
    this.activeStream.submit(new ResponseChecker(this, onOk));
  }

  /**
   * The POST was answered with 200: the next one goes out if bytes wait, and after the FIN POST
   * the client's upload side stops.
   */
  private void postDone() {
    this.activeStream = null;
    if (this.finSent)
      this.timer.submit(this.closeTask);
    else if (!this.pending.isEmpty() || this.finishing)
      postIfIdle();
  }

  static HttpRequestHeader buildPostFor(HttpUploadStream u, ByteSequence head) {
    return u.buildPost(head);
  }

  static void startPost(HttpUploadStream u, HttpRequestHeader request, Runnable onOk) {
    u.startPost(request, onOk);
  }

  static PeerSession getClient(HttpUploadStream u) {
    return u.client;
  }

  static Runnable getWriteDoneTask(HttpUploadStream u) {
    return u.writeDoneTask;
  }

  static SizedCache getActiveStream(HttpUploadStream u) {
    return u.activeStream;
  }

  static void postDoneOf(HttpUploadStream u) {
    u.postDone();
  }

  /**
   * A POST that ended without a reply fails the upload with the request's own error.
   */
  static boolean handleItem(HttpUploadStream u, SizedCache stream) {
    return u.adoptOutcome(ProxyError.wrapNamed(stream, "httprequest"));
  }

  static boolean continueWith(HttpUploadStream u, int code) {
    return u.applyState(code);
  }
}
