package prirono;

/**
 * Waits for the HTTP and HTTPS sessions of an HttpConnector, then offers the proxy setting its
 * ProxyConnector found. The state counts the sessions still pending; it finishes with 40001 when
 * both are done, or earlier once one of them has succeeded.
 */
public final class MultiStreamConnection extends SequentialTaskRunner {
  private final ReconnectableSession httpConn;
  private final ReconnectableSession httpsConn;
  private final ProxyConfig config;
  private int state;
  private final Runnable counterTask = new CounterTask(this);
  private final CoalescingScheduledTask waiter;

  public MultiStreamConnection(Program program, ReconnectableSession httpConn,
      ReconnectableSession httpsConn, ProxyConfig config) {
    super(program);
    this.httpConn = httpConn;
    this.httpsConn = httpsConn;
    this.config = config;
    // Every 15 s the sessions are looked at again, in case one succeeded without finishing.
    this.waiter = new LoggingWaiter(this, program, new UpdateTask(this));
  }

  @Override
  protected void begin() {
    this.state = 2;
    this.httpConn.submit(this.counterTask);
    this.httpsConn.submit(this.counterTask);
    this.waiter.scheduleIn(15000L);
  }

  /**
   * Runs the task once this connection has finished.
   */
  public boolean addListener(Runnable task) {
    return submit(task);
  }

  /**
   * The proxy setting found; with finished set, only valid once this connection has finished.
   */
  public ProxyConfig snapshot(boolean finished) {
    Preconditions.checkState(!finished || isFinished());
    return this.config;
  }

  /**
   * Checks the sessions again and names the one the setting comes from.
   */
  public String getSessionId() {
    if (!isFinished()) {
      if (canProceed())
        applyState(40001);
      else
        this.waiter.scheduleIn(15000L);
    }
    return this.httpConn.isConnected() ? this.httpConn.getChannelId() : this.httpsConn.getChannelId();
  }

  private boolean canProceed() {
    return this.httpConn.isConnected() || this.httpsConn.isConnected();
  }

  static int getState(MultiStreamConnection c) {
    return c.state;
  }

  static void setState(MultiStreamConnection c, int state) {
    c.state = state;
  }

  static boolean proceedTo(MultiStreamConnection c, int code) {
    return c.applyState(code);
  }

  static boolean canProceed(MultiStreamConnection c) {
    return c.canProceed();
  }
}
