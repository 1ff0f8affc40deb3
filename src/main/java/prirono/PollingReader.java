package prirono;

import prirono.util.ByteData;
import prirono.util.RingBuffer;

/**
 * Read side of a client PeerSession: GETs on the session path plus "/read" are answered with a
 * framed body. The frame header is checked by a ContentStream, then a LimitedStream hands the
 * body to the session's read handler; when it ends the next GET goes out (HttpUploadStream is the
 * write side).
 */
public final class PollingReader extends KeyedCallbackBase {
  final Program program;
  private final PeerSession owner;
  private SizedCache poller;
  private ContentStream state;
  private LimitedStream handler;
  private Stoppable readHandler;
  private final Runnable startTask = new PollBodyStartTask(this);
  private final Runnable readyTask = new StateTransitionTask(this);
  private final Runnable errorTask = new PollerFailTask(this);
  private final Runnable timeoutTask = new PollBodyEndTask(this);

  public PollingReader(PeerSession owner) {
    super(owner.getScheduler());
    this.program = owner.getScheduler();
    this.owner = owner;
  }

  @Override
  protected void begin() {
    startRequest();
  }

  /**
   * Sends the next GET; its answer is checked by ProxyResponseHandler, which starts the body on a
   * 200.
   */
  void startRequest() {
    HttpEndpoint locator = PeerSession.getLocator(this.owner);
    HttpRequestHeader request = new HttpRequestHeader("GET", locator.path + "/read", "HTTP/1.1");
    request.addHeader("Cache-Control", "no-cache");
    this.poller = locator.connect(this.timer, request);
    this.poller.submit(new ProxyResponseHandler(this, this.startTask));
  }

  /**
   * Reads up to max bytes of the current body into data; 0 while no body is being read.
   */
  public int readInto(ByteData data, int max) {
    if (this.handler == null || !(data instanceof RingBuffer))
      return 0;
    return this.handler.readLimited((RingBuffer) data, max);
  }

  public void onMessage(Stoppable handler) {
    this.readHandler = handler;
    if (this.handler != null)
      this.handler.setReadHandler(handler);
  }

  public void onDetach(Stoppable handler) {
    if (this.readHandler == handler)
      this.readHandler = null;
    if (this.handler != null)
      this.handler.clearReadHandler(handler);
  }

  public void stop() {
    if (this.poller != null)
      ((StatusListener3) this.poller).close();
    close();
  }

  SizedCache getPoller() {
    return this.poller;
  }

  Runnable getErrorTask() {
    return this.errorTask;
  }

  LimitedStream getHandler() {
    return this.handler;
  }

  void dispatch(StatusListener2 node) {
    attach(node);
  }

  static SizedCache getPoller(PollingReader r) {
    return r.poller;
  }

  static ContentStream getState(PollingReader r) {
    return r.state;
  }

  static void setState(PollingReader r, ContentStream state) {
    r.state = state;
  }

  static PeerSession getOwner(PollingReader r) {
    return r.owner;
  }

  static LimitedStream getHandler(PollingReader r) {
    return r.handler;
  }

  /**
   * A new body stream takes over the session's read handler.
   */
  static void setHandler(PollingReader r, LimitedStream handler) {
    r.handler = handler;
    if (r.readHandler != null)
      handler.setReadHandler(r.readHandler);
  }

  static Runnable getErrorTask(PollingReader r) {
    return r.errorTask;
  }

  static Runnable getReadyTask(PollingReader r) {
    return r.readyTask;
  }

  static Runnable getTimeoutTask(PollingReader r) {
    return r.timeoutTask;
  }

  static boolean dispatchNode(PollingReader r, StatusListener2 node) {
    return r.attach(node);
  }

  /**
   * A failed poll fails the reader with the failing part as the reason.
   */
  static boolean dispatch(PollingReader r, StateReader reason) {
    return r.adoptOutcome(ProxyError.wrapNamed(reason, "httprequest"));
  }

  static boolean applyStateOf(PollingReader r, int code) {
    return r.applyState(code);
  }
}
