package prirono;

import prirono.util.xml.XmlNode;

/**
 * Requests fresh configurations for a set of {@link DirectoryClient}s through the {@link DirServerLookup} that owns it and
 * hands the resulting {@link TimedNode}s to those {@link DirectoryClient}s.
 */
public final class ConfigFetcher implements Runnable
{
  /**
   * The {@link DirServerLookup} that owns this {@link ConfigFetcher}.
   */
  private final DirServerLookup owner;

  /**
   * Set once a configuration has been applied.
   */
  private boolean finished = false;

  /**
   * Context made from the owner's context; the request started below runs on it.
   */
  private final ConnectionContext scheduler;

  /**
   * All {@link DirectoryClient}s known at construction time, indexed by {@link DirectoryClient#lookupKey}.
   */
  private final prirono.collections.util.ObjectHashMap nodesByKey;

  /**
   * The previous {@link XmlNode}s of those {@link DirectoryClient}s that carry a hash, indexed by said {@link DirectoryClient}s.
   */
  private final prirono.collections.util.ObjectHashMap nodeBySource;

  /**
   * The timestamp at which this {@link ConfigFetcher} was created.
   */
  private final long startTime;

  /**
   * Fetches the configuration data and reports back to this {@link ConfigFetcher}.
   */
  private ConnectionChannel request;

  //--------------------------------------------------------------------------------------------

  /**
   * @return the absolute expiry time given by {@code attribute}, or 0 if it is missing or cannot be read
   */
  private static long readTimeout(XmlNode node, String attribute,long startTime, String key)
  {
    // Zero means "no expiry given": a missing attribute or one that fails to parse gives 0, and
    // callers then use their defaults.
    long result = 0;
    if (node.hasAttribute(attribute)) {
      try {
        long duration = prirono.util.XmlValues.getDuration(1000, node, attribute);
        result = duration + startTime;
      }
      catch (prirono.util.LocatedException e) {
        // A bad value is only logged, so it acts the same as a missing attribute.
        Log2.log((Object) (e.getMessage() + "{%]X3+" + key + "{%]ZAR"), null, 138, "{%]Yqg");
      }      
    }
    return result;
  }

  //--------------------------------------------------------------------------------------------

  /**
   * @param owner
   *          provides various context variables and the request target
   * @param targets
   *          the {@link DirectoryClient}s from which to request configurations
   */
  ConfigFetcher(DirServerLookup owner,Object[] targets)
  {
    this.owner = owner;
    scheduler = this.owner.context.getConnectionContext();
    // The table is sized at twice the number of targets.
    nodesByKey = new prirono.collections.util.ObjectHashMap(targets.length * 2);
    for (int i = 0;i < targets.length;i++) {
      DirectoryClient client = (DirectoryClient) targets[i];
      nodesByKey.put(client.getKey(),client);
    }
    nodeBySource = new prirono.collections.util.ObjectHashMap(targets.length);
    startTime = this.owner.context.nowMillis();
    // Without a request target nothing can be fetched, so every client in the pool is failed with
    // status 40017.
    if (this.owner.request != null) {
      HttpRequestHeader header = new HttpRequestHeader();
      header.setMethod("POST");
      prirono.util.RingBuffer body = new prirono.util.RingBuffer();
      boolean refetch = false;
      // The body has one CRLF-ended line per client: the previous XMLHASH and a space if there is
      // one, then the key, e.g. "h1 k1\r\n" or "k2\r\n".
      for (prirono.collections.util.BidirectionalIterator iter = nodesByKey.last();iter.hasNext();) {
        DirectoryClient client = (DirectoryClient) iter.nextValue();
        // One stale client is enough to request configurations for all targets.
        refetch |= client.isStale(startTime);
        XmlNode previousConfig = client.getXmlNode();
        if (previousConfig != null) {
          String hash = previousConfig.getAttribute("XMLHASH", (String) null);
          if (hash != null) {
            // Only nodes that carry a hash are kept; applyConfig rebuilds their entries with fresh
            // timeouts.
            nodeBySource.put(client,previousConfig);
            body.appendString(hash);
            body.writeByte(' ');
          }
        }
        body.appendString(client.getKey());
        body.writeByte('\r');
        body.writeByte('\n');
      }
      header.setBodyObject(body);
      header.setContentType("text/plain");
      header.setPath("/v1");
      if (refetch) {
        request = new RetiredServerHandler(this,scheduler,"{%]Yqg",this.owner.request,header);
        request.start();
        // run() is the completion callback and does nothing once applyConfig has run.
        request.submit(this);
      }
      else {  // No client needs a new configuration.
        this.owner.scheduleRetry(true);
      }
    }
    else {
      Log2.log((Object) "{%]beg",15,"{%]Yqg");
      fail(40017);
    }
  }

  //--------------------------------------------------------------------------------------------

  /**
   * Lists the keys this {@link ConfigFetcher} was created for.
   */
  @Override
  public String toString()
  {
    prirono.util.TextBuffer buffer = new prirono.util.TextBuffer();
    buffer.appendOrNull("{%]gul");
    prirono.collections.util.CollectionCursor iter = nodesByKey.first();
    while (iter.hasNext()) {
      buffer.putChar('/');
      buffer.appendObject(iter.next());
    }
    return buffer.toString();
  }

  //--------------------------------------------------------------------------------------------

  /**
   * Invoked when {@link #request} completes without a configuration having been applied.
   */
  @Override
  public void run()
  {
    // finished is set by applyConfig, so a completion after a delivered config is ignored.
    if (! finished) {
      owner.nextUpdate = 0;
      // A request that succeeded without delivering a config still fails, with status 40029.
      int status = request.isConnected() ? 40029 : request.getStateCode();
      fail(status);
    }
  }

  //--------------------------------------------------------------------------------------------

  private void fail(int status)
  {
    Log2.log((Object) ("{%]iIx" + startTime + "{%]fB7" + StatusCodes.describe(status)),20,"{%]Yqg");
    // Every client in the owner's pool is notified, not only this fetcher's targets.
    prirono.collections.util.CollectionCursor iter = owner.pool.iterator();
    while (iter.hasNext()) {
      DirectoryClient req = (DirectoryClient) iter.next();
      req.notifyListeners(status);
    }
    owner.scheduleRetry(false);
    owner.nextUpdate = 0;
  }

  //--------------------------------------------------------------------------------------------

  private TimedNode buildEntry(XmlNode root,String key,TimedNode defaults)
  {
    long now = owner.context.nowMillis();
    // ttl gives the relaxed expiry and softttl the strict one. Without ttl the relaxed expiry
    // comes from the defaults. Without softttl the strict expiry is the entry's own ttl, or the
    // default start if ttl is missing too.
    long relaxedTimeout = readTimeout(root,"ttl",now,key);
    long strictTimeout = readTimeout(root,"softttl",now,key);
    if (relaxedTimeout == 0)
      relaxedTimeout = defaults.end;
    else if (strictTimeout == 0)
      strictTimeout = relaxedTimeout;
    if (strictTimeout == 0)
      strictTimeout = defaults.start;
    return new TimedNode(root,strictTimeout,relaxedTimeout);
  }

  //--------------------------------------------------------------------------------------------

  /**
   * Cancels {@link #request}.
   */
  void cancel()
  {
    // request stays null when nothing was stale or the owner had no request target.
    if (request != null)
      request.close();
  }

  //--------------------------------------------------------------------------------------------

  /**
   * Invoked by {@link #request} in order to invoke {@link #applyConfig(XmlNode)}.
   */
  static void deliverConfig(ConfigFetcher fetcher,XmlNode config)
  {
    fetcher.applyConfig(config);
  }

  //--------------------------------------------------------------------------------------------

  private void applyConfig(XmlNode config)
  {
    // Only the first delivered configuration is applied; later ones are dropped.
    if (! finished) {
      finished = true;
      long now = owner.context.nowMillis();
      long relaxedTimeout = readTimeout(config,"ttl",now,"<octodir>");
      long strictTimeout = readTimeout(config,"softttl",now,"<octodir>");
      // Without a top-level ttl the relaxed expiry is now + 7200000.
      if (relaxedTimeout == 0)
        relaxedTimeout = 7200000L + now;
      // Without a top-level softttl the soft expiry equals the relaxed one.
      long softTimeout = strictTimeout == 0 ? relaxedTimeout : strictTimeout;
      TimedNode defaults = new TimedNode(null,softTimeout,relaxedTimeout);
      for (prirono.collections.util.CollectionCursor iter = config.getChildList2().iterator(); iter.hasNext(); ) {
        XmlNode root = (XmlNode) iter.next();
        TimedNode entry;
        String key = root.getAttribute("key",(String) null);
        if (key != null)
          entry = buildEntry(root,key,defaults);
        else if (root.getName() == "disappeared") {
          // A "disappeared" child names its former key in "was", and that client gets the
          // defaults.
          key = prirono.util.StringFormat.decapitalize(root.getAttribute("was",(String) null));
          entry = defaults;
        }
        else {
          // Children with neither a key nor the "disappeared" name are logged and skipped.
          Log2.log(root,"{%]Vkh",12,"{%]Yqg");
          continue;
        }
        DirectoryClient client = (DirectoryClient) nodesByKey.remove(key);
        // Keys that are not among this fetcher's targets are logged and skipped.
        if (client == null) {
          Log2.log(root,"{%]1BY",12,"{%]Yqg");
          continue;
        }
        client.store(entry);
      }
      // After the listed children, every target is stored once more: clients whose previous node
      // carried a hash get it rebuilt with new timeouts, and all others get the defaults.
      for (prirono.collections.util.BidirectionalIterator iter = nodesByKey.last();iter.hasNext();) {
        DirectoryClient client = (DirectoryClient) iter.nextValue();
        XmlNode storedNode = (XmlNode) nodeBySource.transform(client);
        client.store(
            storedNode == null ? defaults : buildEntry(storedNode,(String) iter.current(),defaults)
        );
      }
      owner.scheduleRetry(true);
    }
  }

  //--------------------------------------------------------------------------------------------

  static DirServerLookup ownerOf(ConfigFetcher fetcher)
  {
    return fetcher.owner;
  }

  //--------------------------------------------------------------------------------------------

}
