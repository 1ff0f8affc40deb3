/*
 * Base for a transport that runs as a sequential task, with a primary AttachTask and an optional
 * secondary ConnectWatcher. begin creates the primary. initSecondary can add the watcher while the
 * run is still in progress. getState and getRouteInfo report on whichever task holds the route.
 * Package-level static accessors let those tasks read the policy, key and user data, and replace
 * the primary or secondary.
 */
package prirono;

public abstract class AbstractTransport extends SequentialTaskRunner
{
  protected abstract void open();
  protected abstract void close2();

  private final ProxyTargetManager manager;
  private final Object userData;
  private final String key;
  private final Position policy;

  private AttachTask primary;
  private ConnectWatcher secondary;

  /**
   * The proxy configuration and the time of the transport's latest route, renewed each time a
   * primary task takes over.
   */
  private PooledTask.LaunchRecord routeInfo;

  public final PooledTask.LaunchRecord getRouteInfo()
  {
    // Built lazily from the current proxy config and time. setPrimary and begin clear it, so the
    // next call records a fresh one.
    if (this.routeInfo == null)
      this.routeInfo = new PooledTask.LaunchRecord(this.timer.getConnectionContext().getProxyConfig(), this.timer.nowMillis());
    return this.routeInfo;
  }

  public final Position getState()
  {
    // The primary's endpoint wins. The secondary's route is used only when there is no primary.
    return

      this.primary != null ?
      this.primary.endpoint :

      this.secondary != null ?
      this.secondary.route :

      Position.NONE;
  }

  public final void initSecondary()
  {
    // Does nothing unless the run is in progress and no secondary exists yet. In that case a
    // primary must already be present.
    if(this.isInProgress() && (this.secondary == null)) {
      Preconditions.checkArgument(this.primary != null);
      this.secondary = new ConnectWatcher(this);
    }
  }

  static Object getUserData(AbstractTransport e) {
    return e.userData;
  }
  static String getKey(AbstractTransport e) {
    return e.key;
  }
  public AbstractTransport(Program program, Position state, Object uinfo, String key) {
    super(program);
    this.userData = uinfo;
    this.key = key;
    this.policy = state;
    this.manager = program.getConnectionContext().getConnectionManager();
  }
  static Position getPolicy(AbstractTransport e) {
    return e.policy;
  }
  static void setPrimary(AbstractTransport e, AttachTask primary)
  {
    e.primary = primary;
    e.routeInfo = null;
  }
  static ProxyTargetManager getTimer(AbstractTransport e) {
    return e.manager;
  }
  static AttachTask getPrimary(AbstractTransport e) {
    return e.primary;
  }
  @Override
  protected final void begin() {
    this.primary = new AttachTask(this);
    this.routeInfo = null;
  }
  static boolean dispatchNotice(AbstractTransport e, StatusListener2 n) {
    return e.attach(n);
  }
  static void setSecondary(AbstractTransport e, ConnectWatcher secondary) {
    e.secondary = secondary;
  }
  static boolean dispatchEvent(AbstractTransport e, TaskQueue3 p) {
    return e.runNow(p);
  }
  static ConnectWatcher getSecondary(AbstractTransport e) {
    return e.secondary;
  }

}
