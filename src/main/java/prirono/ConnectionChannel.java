/*
 * Runs an HTTP request over a list of routes through SlotScheduler, with one slot per route. Each
 * slot becomes a ConnectAttempt for the first endpoint in its route that the proxy configuration
 * can reach. While the run is still in progress, a response from any attempt ends it with code
 * 40001. Without routes, begin starts a SourceList resolver for the target and submits a
 * ResolveTask instead of creating slots.
 */
package prirono;

public class ConnectionChannel extends SlotScheduler implements Acceptor {
  int connectTimeout = 5000;
  int readTimeout = 5000;
  /** Body size limit given to each attempt's loader; 0 keeps the loader's own limit. */
  long maxSize = 0L;

  protected final String name;
  protected final ConnectionContext context;

  private final HostPort target;

  public long totalBytes = 0;
  IntListener pendingRequest = null;
  EntryListBase routes;
  protected final HttpRequestHeader config;
  private HttpResponse lastResponse;

  @Override
  protected final PooledTask createSlot(int i)
  {
    // Elements are tried in order. A non-HttpEndpoint element ends the search with code 40025. The
    // first element that the proxy config evaluates to a non-null ConnectionType gets a
    // ConnectAttempt for slot i.
    for (ConfigNode address : routes.elementAt(i).getElements()) {
      if (!(address instanceof HttpEndpoint)) {
        Log2.log
            ("{%]1Qc" + address +
             "{%]Rod" + this +
             "{%]2yv" + routes.describeAt(i), 5, this.name);
        return newSlot(40025);
      }
      ConnectionType l = this.context.getProxyConfig().evaluate(address);
      if (l != null) {
        return new ConnectAttempt(this, l, (HttpEndpoint) address, i);
      }
    }
    // No element was usable, so the route's entry is adjusted by -2 and the slot gets code 40027.
    this.routes.adjust(i, -2);
    return newSlot(40027);
  }

  @Override
  protected final void begin()
  {
    // Without routes the channel resolves its target first. With routes, one slot is created per
    // route.
    if (this.routes == null) {
      SourceList resolver = new SourceList(this.context.config, this.target);
      this.attach(resolver);
      resolver.start();
      resolver.submit(new ResolveTask(this, resolver));
    }
    else {
      if (this.routes == null) {
        this.routes = EntryListBase.ofSingle(new HttpEndpoint("", this.target));
      }
      this.initialize(this.routes.size());
    }
  }

  public final void setTimeouts(int connect, int read)
  {
    this.connectTimeout = connect;
    this.readTimeout = read;
    // The overall timeout is the sum: 5000 connect plus 5000 read gives 10000 by default.
    super.timeout = connect + read;
  }

  public ConnectionChannel
    (ConnectionContext rn, String name, EntryListBase routes,
     HttpRequestHeader config) {
    this(rn, name, null, routes, config);
  }

  protected int checkResponse(SizedCache cache, HttpResponse resp) {
    // Only status 200 counts as success (40001). Any other status gives 40029 and is logged with
    // the cache name and status line.
    int i =  (resp.getStatusCode() == 200) ? 40001 : 40029;
    if(i != 40001) {
      Log2.log(cache.getName() + "{%]wr0" + resp.getStatusLine(), 15, this.name);
    }
    return i;
  }

  protected final boolean isRetryable() {
    return false;
  }

  private ConnectionChannel(ConnectionContext rn, String name, HostPort hostPort,
                    EntryListBase routes, HttpRequestHeader config) {
    super(rn.config, name);
    // The public constructors pass no HostPort, so they require routes. With neither given, the
    // precondition fails.
    if ((hostPort == null) && (routes == null)) {
      Preconditions.checkArgumentMessage(false, "{%]Bj9");
    }
    this.name = name;
    this.context = rn;
    this.target = hostPort;
    this.routes = routes;
    this.config = config;
    // Applies the default timeouts so that super.timeout is set from the start.
    this.setTimeouts(this.connectTimeout, this.readTimeout);
  }

  static boolean tryConnect(ConnectionChannel e, int at) {
    return e.applyState(at);
  }

  public ConnectionChannel
    (ConnectionContext rn, String name, AddressSet addrs,
     HttpRequestHeader config) {
    this(rn, name, EntryListBase.ofRoute(addrs), config);
  }

  static HostPort getTarget(ConnectionChannel e) {
    return e.target;
  }

  final void onResponse(HttpResponse result, ConnectAttempt src) {
    Log2.log
      ("{%]Y0e" + src.loader.getName(), 15, this.name);
    // The response is kept and 40001 reported only while isInProgress() is true. Otherwise the
    // response is only logged.
    if (isInProgress()) {
      this.lastResponse = result;
      this.applyState(40001);
    }
  }

  public final String toString() {
    return this.config.getMethod() + " " + this.config.getPath();
  }

  public final boolean accept(boolean loaded, int mesg, HttpResponse info)
  {
    // Only the loaded flag decides the result; mesg and info are ignored.
    return loaded;
  }

  @Override
  protected final String describeSlot(int offset) {
    return this.routes.describeAt(offset);
  }

}
