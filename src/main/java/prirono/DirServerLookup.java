/*
 * Runs a state machine that fetches the list of directory servers and caches one ResourceSlot per
 * server name. From 10003, step registers the retry task with the network-state listeners and
 * starts a fetch. Codes 30100 and 30104 fetch again once nextUpdate has passed, and otherwise
 * build a ConfigFetcher and wait in 30102; 30101 and 30103 are left alone. A fetch either hands a
 * comma-separated server list to a SourceList or, for "-", stamps a day-long TimedNode on every
 * pooled client and returns to 30100. Instances are sessions of the Program's context, keyed by
 * the dirserver string.
 */
package prirono;

public final class DirServerLookup extends StatusHolder implements Endpoint2 {

    static ConfigFetcher getPending(DirServerLookup sl) {
        return sl.pending;
    }

    void step() {
        // Nothing happens while a status is in progress; otherwise an unknown code throws.
        if (!isInProgress()) {
            switch (this.code) {
                case 10003:
                    // This happens only on the first step, from 10003, and the Outcome.STOP
                    // runnable is submitted before the first fetch starts.
                    this.context.getConnectionContext().getConnectionManager().getNetworkState().listeners
                            .add(this.context.wrap(this.retryTask));
                    this.context.submit(this.stateRunnable(Outcome.STOP));
                    this.code = 30101;
                    fetchDirservers();
                    break;
                case 30100:
                case 30104:
                    // useDefaults resets nextUpdate to 0, so the next step fetches again whenever
                    // now() is positive.
                    if (this.nextUpdate < this.context.nowMillis()) {
                        this.code = 30101;
                        fetchDirservers();
                    } else {
                        this.enterWaiting();
                    }
                    break;
                case 30101:
                case 30103:
                    return;
                // A step taken while waiting moves 30102 to 30103, which later steps ignore.
                case 30102:
                    this.code = 30103;
                    return;
                default:
                    throw new RuntimeException("{%]XAd" + this.code + "{%]Q+r");
            }
        }
    }

    /**
     * Activates lazily upon access.
     */
    ResourceSlot getResource(final String dirServerName) {
        // Names starting with INLINE. are never cached, so each call builds a new InlineResource.
        // Any other name gets one DirectoryClient, stored on first request and returned on every
        // later one.
        if (dirServerName.startsWith("INLINE.")) {
            return new InlineResource(dirServerName);
        }
        Object r = this.cache.transform(dirServerName);
        if (r != null) {
            return (ResourceSlot) r;
        }
        r = new DirectoryClient(this, dirServerName);
        this.cache.put(dirServerName, r);
        return (ResourceSlot) r;
    }

    private void fetchDirservers() {
        String overriddenServer = null;
        // The dirservers value from construction, or the defaultDirservers property, takes
        // precedence over the config's dirserver override.
        if (this.dirservers != null) {
            overriddenServer = this.dirservers;
        } else {
            overriddenServer = this.config.getAddressOverride("dirserver", false, false);
        }
        if (overriddenServer.equals("-")) {
            this.useDefaults();
        } else {
            // For example, "a,b" becomes a two-entry list; the refresher is queued on the
            // SourceList only after start is called.
            final String[] list = prirono.util.StringFormat.split(
                    overriddenServer, ',', false);
            final SourceList sourceList = new SourceList(
                    this.context, list);
            sourceList.start();
            sourceList.submit(new DirectoryRefresher(this, sourceList));
        }
    }

    void tick() {
        // In 30104 a tick does nothing, so that state ends only through the retry task scheduled
        // by scheduleRetry.
        if (this.code != 30104) {
            this.step();
        }
    }

    DirServerLookup(final AddressProvider config, final String dirservers) {
        this.code = 10003;
        this.config = config;
        if (dirservers != null) {
            this.dirservers = dirservers;
        } else {
            this.dirservers = (String) config
                    .getProperty("defaultDirservers");
        }
        this.context = config.getExecutor();
    }

    public static DirServerLookup forDirservers(final Program config,
            final String what) {
        // A property named defaultDirservers.<what> picks a named list; for example, what = "x"
        // reads defaultDirservers.x. Without that property the default session is returned.
        final Object chosenProvider = config.getContext().getProperty(
                "defaultDirservers." + what);
        if (chosenProvider == null) {
            return getDefault(config);
        }
        return lookup(config, (String) chosenProvider);
    }

    static void setState(DirServerLookup sl, int state) {
        sl.code = state;
    }

    static void setTimeout(DirServerLookup sl, int to) {
        sl.timeout = to;
    }

    public static DirServerLookup lookup(final Program config,
            final String dirservers) {
        // Null and empty strings share EMPTY_KEY, so both resolve to the same session as
        // getDefault.
        final ChannelKey key = (dirservers == null || dirservers.equals(""))
                ? ChannelKey.EMPTY_KEY
                : new ChannelKey(dirservers);
        return (DirServerLookup) config.getContext().createSession(
                key);
    }

    private void useDefaults() {
        final DirectoryClient[] array = new DirectoryClient[this.pool.size()];
        this.pool.copyKeys(array);
        // Both durations are 86400000 ms, one day.
        final TimedNode node = new TimedNode(null, 86400000, 86400000);
        for (final DirectoryClient dc : array) {
            dc.store(node);
        }
        this.nextUpdate = 0;
        this.code = 30100;
    }

    @Override
    public String getLabel() {
        switch (this.code) {
            case 30100:
                return "{%]yPM";
            case 30101:
                return "{%]Rug";
            case 30102:
                return "{%]BV4";
            case 30103:
                return "{%]MMh";
            case 30104:
                return "{%]OL9";
            default:
                return super.getLabel();
        }
    }

    static Runnable getRetryTask(DirServerLookup sl) {
        return sl.retryTask;
    }

    void scheduleRetry(boolean veryQuickly) {
        this.pending = null;
        // A quick retry runs timeoutTask after 50 ms and leaves the code unchanged. Otherwise the
        // code becomes 30104, which tick skips, and retryTask runs after timeout ms, which is
        // 600000 unless changed through setTimeout. Either way pending is cleared first.
        if (veryQuickly) {
            this.context.schedule(50, timeoutTask); // Retry asap.
        } else {
            this.code = 30104;
            this.context.schedule(this.timeout, retryTask);
        }
    }

    private void enterWaiting() {
        this.code = 30102;
        // The fetcher gets a snapshot array of the pooled clients taken at this moment.
        this.pending = new ConfigFetcher(this,
                this.pool.toArray());
    }

    /**
     * Singleton.
     */
    public static DirServerLookup getDefault(final Program config) {
        return (DirServerLookup) config.getContext().createSession(ChannelKey.EMPTY_KEY);
    }

    static void setValueOf(DirServerLookup e, Object pending) {
        e.value = pending;
    }

    static int getState(DirServerLookup sl) {
        return sl.code;
    }

    private Runnable stateRunnable(final Outcome x) {
        return new DirLookupStatusTask(this, x);
    }

    @Override
    public void onStatus(final Outcome x) {
        // Status changes are handed to the context's executor instead of being handled on the
        // caller's thread.
        this.context.submit(this.stateRunnable(x));
    }

    static void enterWaitingFor(DirServerLookup test) {
        test.enterWaiting();
    }

    static int getTimeout(DirServerLookup sl) {
        return sl.timeout;
    }

    long nextUpdate = 0;
    AddressSet request;
    /**
     * Keyed by server name and filled by getResource.
     */
    final prirono.collections.util.ObjectHashMap cache = new prirono.collections.util.ObjectHashMap(200);
    final prirono.collections.util.ObjectSet pool = new prirono.collections.util.ObjectSet();

    private ConfigFetcher pending = null;
    private int timeout = 600000; // 10 Min.
    private final Runnable timeoutTask = new ConnectionStateTask(this);
    private final Runnable retryTask = new DelayDoubler(this);

    final AddressProvider config;
    final Program context;
    private final String dirservers;
}
