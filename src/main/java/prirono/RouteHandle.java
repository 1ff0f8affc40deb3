/*
 * Handle bound to one HostName and a SessionClockFactory host. Each name-taking method appends the
 * given label to the target with withDomain and passes the result to the host. child builds a
 * handle for that subdomain that shares the same host. post, subscribe and schedule hand runnables
 * to the host.
 */
package prirono;

public class RouteHandle extends DelegatingHandle implements Marker2
{
  public final HostName target;

  final SessionClockFactory host;

  public final RouteHandle child(String label)
  {
    return new RouteHandle(this.target.withDomain(label), this.host);
  }

  public final void post(Runnable r) {
    this.host.submit(r);
  }

  public final HostName schedule(HostName name, prirono.util.Flag opt)
  {
    // The subscription runnable comes from the program's network queue and runs on the host. The
    // name passed in is returned unchanged.
    Runnable runnable = this.host.getScheduler().getNetworkQueue().subscribeNow(name, opt);
    this.host.submit(runnable);
    return name;
  }

  protected final Clock openSized(long size, String commandLine, long offset)
  {
    // Opens the clock at the given offset, then moves its position to size.
    Clock proc = this.open(commandLine, offset);
    proc.setPosition(size);
    return proc;
  }

  protected RouteHandle(RouteHandle h)
  {
    // Takes the other handle's target and host, so the copy addresses the same name through the
    // same host.
    this(h.target, h.host);
  }
















  public final Program getScheduler() {
    return this.host.getScheduler();
  }

  public final HostName scheduleNamed(String label, prirono.util.Flag opt) {
    return this.schedule(this.target.withDomain(label), opt);
  }

  protected final Clock openAt(String n, long l) {
    return this.open(n, l);
  }

  @Override
  protected final StateReader getDelegate() {
    return this.host;
  }


  public final MessageSlot resolve(String name, long l) {
    return this.host.createSlot(this.target.withDomain(name), l);
  }

  public RouteHandle(HostName hostName, SessionClockFactory host) {
    this.target = hostName;
    this.host = host;

  }

  public final Clock openWithFlag(String name, long offset, boolean append)
  {
    return this.host.createRetryingClock(this.target.withDomain(name), offset, append);
  }

  /**
   * Runs the runnable once the host queue closes.
   */
  public final void subscribe(Runnable r) {
    this.host.addListener(r);
  }

  public final DelegatingTask createTask() {
    return new DelegatingTask(this);
  }

  public final Clock open(String name, long offset) {
    return this.host.createClock(this.target.withDomain(name), offset);
  }

  public final Clock openRange(String name, long offset, long size) {
    return this.host.createClock(this.target.withDomain(name), offset, size);
  }

  protected final MessageSlot lookup(String n, long t) {
    return this.resolve(n, t);
  }
}
