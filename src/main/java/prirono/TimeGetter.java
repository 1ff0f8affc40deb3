/*
 * begin() loads the "timeservers" configuration through a ConfigLoader and hands it a
 * TimeserverFetchTask. addTimeservers fills timeByName and pendingServers, then sizes the slot
 * scheduler to the queue. createSlot and describeSlot read those two structures by slot index, so
 * slots only make sense after addTimeservers has run. Each slot becomes a worker for the first
 * usable address of its server, or a fallback slot if none qualifies.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.Comparisons;
import prirono.collections.util.RingDeque;
import prirono.util.Locator;
import prirono.util.LocatorHeap;
import prirono.util.MathUtil;

//Tries to find one of the timeservers.  Multiple servers are tried in turn.
public final class TimeGetter extends SlotScheduler {

  @Override
  protected PooledTask createSlot(int slot) {
    String hostname = (String) pendingServers.get(slot);
    AddressSet tds = (AddressSet) timeByName.transform(hostname);
    // Addresses are sorted by ConfigNode.DEFAULT first, so the first usable one in that order
    // wins.
    AddressSet ht = tds.sortedBy(ConfigNode.DEFAULT);

    // Extract targets in config order and attempt to connect.
    ProxyConfig pc = timer.getConnectionContext().getProxyConfig();
    for (ConfigNode hr : ht.getElements()) {
      ConnectionType tm = pc.evaluate(hr);
      // A null ConnectionType means the proxy settings reject this address, so the next one is
      // tried.
      if (tm == null) {
        continue;
      }
      if (hr instanceof ChannelAddress) {
        return (new PacketReceiver(config, (ChannelAddress) hr, tm));
      } else if (hr instanceof ContainerNode) {
        return (new HandshakeReader(config, (ContainerNode) hr, tm));
      } else if (hr instanceof HttpEndpoint) {
        return (new ChallengeRequest(config, (HttpEndpoint) hr, tm));
      } else {
        // Address types without a worker are logged and skipped, not treated as fatal.
        Log2.log((Object) ("{%]eS2" + hr.getClass().getName()), 5, "{%]GZg");
      }
    }

    // No more addresses to try
    Log2.log((Object) ("{%]cK0" + hostname), 12, "{%]GZg");
    // Reached when every address was rejected or unsupported, so the slot still gets a task.
    return (newSlot(40027));
  }

  final ObjectHashMap timeByName = new ObjectHashMap();
  final RingDeque pendingServers = new RingDeque();

  static void addTimeserversTo(TimeGetter getter, AddressSet servers) {
    getter.addTimeservers(servers);
  }

  @Override
  protected void begin() {
    final boolean debugLogging = false;
    Log2.setContext(timer.getContext());
    if (debugLogging && !((AddressSet) null).isEmpty()) {
    }
    Log2.log((Object) "{%]Zeb", 15, "{%]GZg");
    DirServerLookup iss = DirServerLookup.forDirservers(timer, "timeservers");
    String[] keys = {"timeservers"};
    ConfigLoader ir = new ConfigLoader(iss, timer, keys);
    runLoader(ir,
        new TimeserverFetchTask(this, ir));
  }

  /**
   * Runs the loader under this getter; the task runs once the loader is done.
   */
  private void runLoader(ConfigLoader loader, Runnable onLoaded) {
    attach(loader);
    loader.submit(onLoaded);
    loader.start();
  }

  static boolean activateSlotOf(TimeGetter getter, int code) {
    return getter.applyState(code);
  }

  private final RetryingConnector config;

  public TimeGetter(RetryingConnector config,
      Program stream) {

    super(stream, "{%]GZg");
    this.config = config;
  }

  private void addTimeservers(AddressSet servers) {
    // The heap orders names by timeout and decides which ones make the 15-entry cut.
    LocatorHeap timeouts = new LocatorHeap(Comparisons.INTEGER_ORDER);
    EntryListBase routes = servers.getRoutes();
    int defaultTimeout = 500; // initial timeout
    for (int slot = 0; slot < routes.size(); slot++) {
      String hostName = routes.describeAt(slot);
      // A name listed twice keeps its last element here but is inserted into the heap twice.
      timeByName.put(hostName, routes.elementAt(slot));
      // Removing the stored timeout consumes it, so it is used once per call.
      Integer timeout = (Integer) config.pending7.remove(hostName);
      if (timeout != null) {
        // A known server lowers the shared retry delay to 1.5 times its timeout, using integer
        // math. For example, 200 gives 300, replacing 500, while 400 gives 600 and leaves it
        // unchanged.
        defaultTimeout = Math.min(defaultTimeout, timeout.intValue() * 3 / 2);
      } else {
        // Servers with no history get a random key from 100 upward.
        timeout = new Integer(MathUtil.randomBelow(256) + 100);
      }
      timeouts.insert(timeout, hostName);
    }

    // Trim down the number of servers to test.
    while (!timeouts.isEmpty()
        && pendingServers.size() < 15) {
      Locator entry = timeouts.removeTop();
      String hostName = (String) entry.getValue();
      pendingServers.addLast(hostName);
      Log2.log(
          (Object) ("{%]yiQ" + hostName
              + (config.pending7.containsKey(hostName) ? "{%]Uw0" : "{%]iyu")
              + "{%]ZY2"
              + entry.getKey()),
          20, "{%]GZg");
    }

    // Sets the inherited retryDelay and timeout fields, then sizes the slots to the queued count.
    retryDelay = defaultTimeout;
    timeout = 3200;
    initialize(pendingServers.size());
  }

  void requestTimeServers() {
    applyState(40001);
  }

  @Override
  protected String describeSlot(int slot) {
    // Slot indexes line up with pendingServers positions, as in createSlot.
    return ((String) pendingServers.get(slot));
  }

  /**
   * 1000 plus MathUtil.randomBelow(256).
   */
  static Integer randomTimeout() {
    return (new Integer(1000 + MathUtil.randomBelow(256)));
  }

  @Override
  public String toString() {
    return "Time getter";
  }
}
