package prirono;

/**
 * The UDP session PortProbe starts on the first port that answered. It opens a channel to that
 * port, takes the channel's packets as its Listener and runs the callback once the channel is
 * ready. A failed open is tried again after policy.tryNext ms, up to policy.maxPositive opens;
 * after that the session fails with the last reason.
 */
public final class ManagedSession extends SequentialTaskRunner implements Listener {
  private final OctoPortAddress address;
  private final RetryPolicy policy;
  private final String version;
  private FramedChannel channel;
  private StatusListener2 statusListener;
  private Runnable callback;
  private boolean established;
  private int opens;
  private int payload;
  private final Runnable openTask = new RetryOpenTask(this);

  public ManagedSession(Program program, OctoPortAddress address, RetryPolicy policy, String version) {
    super(program);
    this.address = address;
    this.policy = policy;
    this.version = version;
  }

  /**
   * The largest UDP payload received so far, 0 until the session is established.
   */
  public int getFlags() {
    return this.established ? this.payload : 0;
  }

  public void setCallback(Runnable callback) {
    this.callback = callback;
  }

  public boolean isEstablished() {
    return this.established;
  }

  public String getVersion() {
    return this.version;
  }

  @Override
  protected void begin() {
    open();
  }

  private void open() {
    if (isFinished())
      return;
    this.opens++;
    ResultHandler4 result = this.address.createRequest(this.timer.getConnectionContext(), ConnectionType.DIRECT);
    result.submit(new CompletionTask(this, result));
  }

  /**
   * Packets arriving on the session channel.
   */
  @Override
  public void handle(PooledFrame frame) {
    int length = frame.getReceiveBuffer().length();
    if (length > this.payload)
      this.payload = length;
  }

  private void onFailure(StateReader reason) {
    if (this.opens < this.policy.maxPositive && !isFinished())
      this.timer.schedule(this.policy.tryNext, this.openTask);
    else
      adopt(reason);
  }

  private void onReady() {
    this.established = true;
    if (this.callback != null)
      this.callback.run();
  }

  static void onFailure(ManagedSession s, StateReader reason) {
    s.onFailure(reason);
  }

  static void setChannel(ManagedSession s, FramedChannel channel) {
    s.channel = channel;
  }

  static FramedChannel getChannel(ManagedSession s) {
    return s.channel;
  }

  /**
   * The channel's status is followed by the session, so a closed channel ends it.
   */
  static void setStatusListener(ManagedSession s, StatusListener2 listener) {
    s.statusListener = listener;
    s.attach(listener);
  }

  static void onReady(ManagedSession s) {
    s.onReady();
  }

  static void openOf(ManagedSession s) {
    s.open();
  }
}
