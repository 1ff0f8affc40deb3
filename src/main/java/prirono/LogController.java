/*
 * Collects log records from caller threads into a bounded queue and writes them, on one dedicated
 * log thread, to a console handler, a rotating file handler and HTTP senders held by SessionInfo.
 * setContext stores the address provider and starts LogThread. That thread runs loadConfig, which
 * applies the XML log settings and moves the state from new to running. It then runs doShutdown,
 * which drains the queue until stop sets state 2 and closes the handlers, and finally markClosed,
 * which sets state 3 and releases the permit that stop waits on. queueLock guards the queue and
 * the flush request, while stateLock guards the state, sink and defaultConfig.
 */
package prirono;

import java.io.File;

import prirono.collections.util.ChainedHashMap;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.ExpiringMap;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.RingDeque;
import prirono.util.BooleanFlag;
import prirono.util.Counter;
import prirono.util.PermitGate;
import prirono.util.LongCounter;
import prirono.util.RateSampler;
import prirono.util.StringFormat;
import prirono.util.TwoWindowCounter;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;

public final class LogController implements DebugLog {


    @Override
    public void stop() {
        int state;
        // Queued before state 2 is set, so the log thread's last drain still finds it.
        if (stateLock.value() < 2) write(new CodedMessage(context, 4));
        // Reading and setting the state under one lock keeps concurrent stop calls, setContext and
        // markClosed from interleaving.
        synchronized (stateLock) {
            state = stateLock.value();
            // Already closed, so there is nothing to wait for.
            if (state == 3) return;
            stateLock.getAndSet(2);
        }
        // An earlier stop already moved the state to 2, so this call only waits, for at most 5000
        // ms, for markClosed to add the permit.
        if (state == 2)
            waitLock.awaitPermit(5000);
        else {
            Log2.log((Object) "{%]3RS{%]CDf{%]Z/B", 15, "{%]EOy");
            synchronized (stateLock) {
                // A null sink means setContext never ran, so no log thread exists to drain the
                // queue or close the handlers.
                if (sink == null) {
                    // A default config with no children lets stop close at once without a thread.
                    // Otherwise a sink from ConfigFactory is installed, so the thread starts and
                    // handles what was queued.
                    if (defaultConfig != null && defaultConfig.getChildCount() == 0) {
                        flushTask.start();
                        markClosed();
                        return;
                    }
                    Log2.log((Object) "{%]1Fh", 10, "{%]EOy");
                    setContext(ConfigFactory.get());
                }
            }
            // Wakes the log thread if it is waiting in drainQueue on an empty queue; it then sees
            // state 2, leaves its drain loop and ends with markClosed.
            requestFlush();
            Log2.log((Object) "{%]DX1", 20, "{%]EOy");
            waitLock.awaitPermit(5000);
        }
    }


    public LogController() {
        name = "NORMAL LogInstance";
        sinks = new SessionInfo();
        context = new OctoTimeSource("LogInstance " + name);
    }


    /** --- config values --- */
    private final String name;
    /**
     * Holds the three output handlers and their enable flags (primary for the alternate handler,
     * secondary for the reply handler, tertiary for the handler list), plus lastSeen, which stores
     * the debug mask.
     */
    protected final SessionInfo sinks;
    private final OctoTimeSource context;
    /** --- */
    private final PermitGate waitLock = new PermitGate(0);
    /** 0 new, 1 running, 2 stopping, 3 closed */
    private final Counter stateLock = new Counter(0);
    /**
     * Set by requestFlush and consumed by the next drainQueue, which then syncs all handlers;
     * guarded by queueLock.
     */
    private boolean flushRequested = false;
    /**
     * Installed once by setContext; while it is null, no log thread has been started from
     * setContext.
     */
    private AddressProvider sink = null;
    /**
     * Read by loadConfig when the sink's config has no log settings, and by stop to decide whether
     * a thread must be started.
     */
    private AbstractXmlNode defaultConfig = null;
    private AbstractXmlNode currentConfig = null;
    /** @see #updateDebugMask(long, long) */
    private final Monitor debugMaskLock = Monitor.namedMonitor(this, "{%]ywb");
    /** @see #drainQueue() */
    private final Monitor queueLock = Monitor.namedMonitor(this, "{%]xSo");
    /** @see #enqueueRecord(LogRecordPacket) */
    private final LinkedEntryList queue = new LinkedEntryList();
    /**
     * Keeps recent entries below level 10. This deque takes them while it has free space, after
     * which they go to lowPriorityQueue through offerOrReplace; each deque is built with 5.
     */
    private final RingDeque highPriorityQueue = new RingDeque(5, true);
    private final RingDeque lowPriorityQueue = new RingDeque(5, true);
    private final BooleanFlag flushSignal = new BooleanFlag(true);
    private final File logFile = new File("tmp-log.err");
    /** -- STATISTICS -- */
    /** @see #createEntry(Object, String, int, String) */
    protected final LongCounter clock = new LongCounter();
    /**
     * sampler and loadMeter are each incremented once for every entry that takes the
     * level-below-10 path in log.
     */
    protected final LongCounter sampler = new LongCounter();
    protected final LongCounter loadMeter = new LongCounter();
    protected final TwoWindowCounter counters = new TwoWindowCounter();
    protected final Monitor counterLock = Monitor.monitorOf("{%]GN9");
    /** ------------- LogPacket record filtering --------- */
    /** @see LogController#log(Object, String, int, String) */
    private final BooleanFlag enabled = new BooleanFlag(true);
    /** @see LogController#log(Object, String, int, String) */
    private final ChainedHashMap throttle = new ChainedHashMap(Long.MAX_VALUE);
    /** @see LogController#log(Object, String, int, String) */
    private final Monitor throttleLock = Monitor.namedMonitor(this, "{%]wwy");
    /** @see #shouldLog(int) */
    private final ChainedHashMap rateLimiter = new ChainedHashMap(Long.MAX_VALUE);
    /** @see #shouldLog(int) */
    private final Monitor rateLock = Monitor.namedMonitor(this, "{%]jAh");
    /** @see #drainQueue() */
    private final RateSampler rateWindow = new RateSampler(TimeSource.SYSTEM, 32, 1000, 10);
    /** @see #drainQueue() */
    private boolean rateLimited = false;
    /** @see #drainQueue() */
    private long lastCheckTime = -20000;
    /** @see #drainQueue() */
    private long rateLimit = 2000;
    /** @see #setupConsole(OctoTimeSource, AbstractXmlNode) */
    private boolean forceConsole = false;
    private EmptyCallback2 consoleSink = null;
    private EmptyCallback fileSink = null;
    /** @see #logNoSpam(Object, String, int, String, Object) */
    private final ExpiringMap noSpamCache = new ExpiringMap(TimeSource.SYSTEM, 3000L, true);
    /** @see #logNoSpam(Object, String, int, String, Object) */
    private final Monitor noSpamLock = Monitor.namedMonitor(this, "{%]tVF");
    /** @see #logNoSpam(Object, String, int, String, Object) */
    private final ExpiringMap noSpamHistory = new ExpiringMap(TimeSource.SYSTEM, 300000L, false);
    /**
     * Started by applyConfigNode when no server starts, and by stop when it closes without a
     * thread.
     */
    private final Startable flushTask = new TempFileCleaner(this);


    /****
     * ---------- Simple getters / changers ----------
     ****/

    public boolean isEnabled() {
        return enabled.get();
    }


    @Override
    public void setContext(final AddressProvider sink) {
        if (sink == null) Preconditions.checkArgumentMessage(false, "{%]rXl");
        synchronized (stateLock) {
            // Only the first provider is kept; later calls log and return, so this method starts
            // at most one log thread.
            if (this.sink != null) {
                Log2.log((Object) "{%]rFt", 138, "{%]EOy");
                return;
            }
            this.sink = sink;
            // By the argument order used in loadConfig, this default turns on console and file
            // output with no log path, no server, a rate limit of 2000 and mask 0.
            if (defaultConfig == null)
                defaultConfig = LogUtil.buildConfigXml(true, false, true, null, false, 2000, 0);
        }
        // Started outside the lock; the thread reads sink in loadConfig.
        startThread();
    }


    @Override
    public void setConfig(final AbstractXmlNode config) {
        synchronized (stateLock) {
            // Read only later, by loadConfig and stop; settings already applied by applyConfigNode
            // stay in force.
            this.defaultConfig = config;
        }
    }


    public void requestFlush() {
        // The flag makes the next drain sync storage even when the queue is empty, and wakeOne
        // ends a wait in drainQueue.
        synchronized (queueLock) {
            flushRequested = true;
            queueLock.wakeOne();
        }
    }

    /** -------------- Primary processing loop ---------------- */

    private void startThread() {
        new LogThread(this, name, 5).start();
    }


    private void doShutdown() {
        Log2.log((Object) ("{%]alE{%]CDf{%]Urg\n{%]ltA" + sinks.primaryFlag.get() + "\n{%]Hb/" + sinks.secondaryFlag.get()
            + "\n{%]oW2" + sinks.tertiaryFlag.get() + "\n{%]Mdq" + sinks.lastSeen.getValue() + "\n"), 15, "{%]EOy");
        while (stateLock.value() != 2) drainQueue();
        // One more pass takes records queued between the last pass and the state change, such as
        // stop's own message.
        drainQueue();
        // Dispatched directly, bypassing the queue and every filter, as the last record before the
        // handlers close.
        dispatch(createEntry("NORMAL log is shutdown", null, 15, "{%]EOy"));
        if (sinks != null) {
            sinks.getHandlerList().close();
            sinks.getReplyHandler().close();
            sinks.getAlternateHandler().close();
        }
    }


    private void loadConfig() {
        // Attached before any handler is built, because setupConsole, setupFile and setupServer
        // all receive context.
        context.attach(sink);
        sinks.host = "android-sdk";
        final AbstractXmlNode root = sink.getConfig();
        // A log child node takes precedence. Otherwise the logNORMAL attribute is read as a
        // comma-separated table whose console, nostdout, file, logpath, server, ratelimit and mask
        // entries feed buildConfigXml, with defaults of false, null, 2000 and 0.
        AbstractXmlNode logConfig = root.findChild("log", null);
        if (logConfig == null) {
            String logSpec = root.getAttribute("logNORMAL", null);
            if (logSpec != null) {
                Log2.log((Object) "{%]vH/{%]UET", 138, "{%]EOy");
                final ObjectHashMap table = XmlValues.parseTable(logSpec, ',');
                logConfig = LogUtil.buildConfigXml(
                    XmlValues.getBooleanFrom(table, "console", false),
                    XmlValues.getBooleanFrom(table, "nostdout", false),
                    XmlValues.getBooleanFrom(table, "file", false),
                    XmlValues.getString(table, "logpath", null),
                    XmlValues.getBooleanFrom(table, "server", false),
                    XmlValues.getIntFrom(table, "ratelimit", 2000),
                    XmlValues.getLong(table, "mask", 0));
            }
        }
        // With neither a log node nor a default, an empty log node is applied; it turns off
        // console and file output and starts no server.
        if (logConfig == null && defaultConfig == null) logConfig = new XmlNode("log");
        else if (logConfig == null) {
            Log2.log((Object) "{%]IGg", 20, "{%]EOy");
            logConfig = defaultConfig;
        }
        applyConfigNode(logConfig);
        // configuration done: a new log becomes running
        synchronized (stateLock) {
            // Only a new log becomes running; if stop already set state 2 during configuration,
            // that state is kept.
            if (stateLock.value() == 0) stateLock.getAndSet(1);
        }

    }


    private void drainQueue() {
        final boolean looseBuffer;
        final boolean toFile;
        final int count;
        synchronized (queueLock) {
            // The flush request is taken and cleared under the queue's lock, so a request made
            // during this pass is kept for the next one.
            toFile = flushRequested;
            flushRequested = false;
            // nothing queued while running: wait for work
            if (!toFile && queue.size() == 0 && stateLock.value() == 1) {
                queueLock.await();
            }
            // Only this many records are processed; records added later wait for the next call.
            count = queue.size();
        }
        // A negative rateLimit turns off both this overload check and the backlog cap in
        // enqueueRecord.
        if (rateLimit >= 0) {
            rateWindow.addSample(count);
            // Overload means the sampled rate exceeds rateLimit or the backlog exceeds 40 times
            // rateLimit; with the default of 2000, that is a backlog over 80000.
            looseBuffer = rateWindow.currentRate() > rateLimit || count > (rateLimit * 40);
            // On entering overload, a notice with code 6 is dispatched directly, but only when at
            // least 20000 ms have passed since the previous entry into overload. Because
            // lastCheckTime starts at -20000, the first overload always reports.
            if (looseBuffer && !rateLimited){
                final long previousCheck = lastCheckTime;
                lastCheckTime = SystemClock3.wallClockMillis();
                final long rateMagnitude = lastCheckTime - previousCheck;
                if (rateMagnitude >= 20000) {
                    dispatch(new CodedMessage(context, 6));
                }
            }
            rateLimited = looseBuffer;
        } else {
            looseBuffer = false;
        }

        // Records are removed one at a time under the lock, so producers are not blocked during
        // dispatch; while overloaded, they are removed and dropped.
        for (int i = 0; i < count; i++) {
            final LogRecordPacket packet;
            synchronized (queueLock) {
                packet = (LogRecordPacket) queue.removeFirst();
            }
            if (!looseBuffer) dispatch(packet);
        }

        /* sync all physical storage */
        if (toFile && sinks != null) {
            sinks.getHandlerList().sync();
            sinks.getAlternateHandler().sync();
            sinks.getReplyHandler().sync();
        }
    }


    /**
     * @see #currentConfig
     * @see LogController#loadConfig()
     * @see #sinks
     */
    private void applyConfigNode(final AbstractXmlNode config) {
        currentConfig = config;
        // The mask from config, else from defaultConfig, else 0, is OR-ed into the current mask;
        // no bits are cleared here.
        updateDebugMask(XmlValues.getInt(config, "mask", XmlValues.getInt(defaultConfig, "mask", 0)), 0);
        // Takes effect for drainQueue and enqueueRecord from their next call.
        rateLimit = XmlValues.getInt(config, "ratelimit", 2000);
        setupConsole(context, config.findChild("console", null));
        setupFile(context, config.findChild("file", null));
        final CollectionCursor servers = config.getChildren("server").iterator2();
        boolean hasServer = false;
        while (servers.hasNext()) hasServer = setupServer(context, (AbstractXmlNode) servers.next()) | hasServer;
        if (!hasServer) {
            flushTask.start();
        }
    }


    public void write(final LogRecordPacket record) {
        // Only the low 7 bits are the level, and levels above 100 are dropped; unlike log, this
        // method skips the per-message threshold.
        final int level = record.getCode() & 0x7f;
        if (level > 100 || !isEnabled() || !shouldLog(level)) return;
        enqueueRecord(record);
    }


    @Override
    public void recordLevel(final int i) {
        // Sets the level limit for the calling thread, keyed by its name; a level of 100 or more
        // removes the limit. Example: recordLevel(20) makes shouldLog reject levels 21 to 127 on
        // that thread.
        final int level = i & 0x7f;
        final String category = ManagedThread.currentName();
        synchronized (rateLock) {
            if (level >= 100) {
                rateLimiter.removeKey(category);
            } else {
                rateLimiter.put(category, level);
            }
        }
    }


    @Override
    public void log(final Object source, final String category, final int lev, final String filtered) {
        // Bits above the low 7 carry options: 0x80 forces a CodecException cause, 0x1000 picks
        // system time in createEntry, and 0x4000 or 0x8000 skips the level-below-10 handling.
        final int level = lev & 0x7f;
        if (!isEnabled() || !isAllowed(filtered, level) || !shouldLog(level) || level > 100) return;
        final LogEntry entry = createEntry(source, category, lev, filtered);
        // Reads as (level below 10 and no cause) or (bit 0x80 set).
        if (level < 10 && entry.cause == null || (lev & 0x80) == 128)
            entry.cause = new CodecException();
        long waited = 0;
        if (level < 10 && (lev & 0x4000) == 0 && (lev & 0x8000) == 0) {
            // Adds bit 1024 to the debug mask; updateDebugMask queues a mask notice only when this
            // changes the mask.
            updateDebugMask(1024L, 0);
            waited = loadMeter.increment();
            sampler.increment();
            final int index = LogUtil.reversedTopNibble(lev);
            synchronized (counterLock) {
                counters.resolve(index, 1, 0);
            }
            synchronized (queueLock) {
                if (highPriorityQueue.freeSpace() > 0) {
                    highPriorityQueue.add(entry);
                } else {
                    lowPriorityQueue.offerOrReplace(entry);
                }
            }
        }
        enqueueRecord(entry);
        if (waited == 1) {
            entry.toString();
            entry.resolveTimestamp(0L);
        }
    }


    @Override
    public void logNoSpam(final Object source, final String category, final int lev, final String filtered, final Object key) {
        boolean writeCustomCategory = false;
        synchronized (noSpamLock) {
            // put returns the earlier value while the key is still cached, so a repeat is only
            // noted in noSpamHistory and then dropped.
            final Object onward = noSpamCache.put(key, "");
            if (onward != null) {
                noSpamHistory.put(key, "");
                return;
            }
            // The first message after suppressed repeats finds a history entry and gets a
            // NoSpamMsg category. Example: key K is logged with category cat, repeated and
            // dropped, then logged again once its cache entry is gone; that last message is logged
            // under NoSpamMsg:cat.
            final Object lost = noSpamHistory.remove(key);
            writeCustomCategory = lost != null;
        }
        final String splitCategory;
        if (writeCustomCategory) {
            if (category == null) splitCategory = "NoSpamMsg";
            else splitCategory = "NoSpamMsg:" + category;
        } else {
            splitCategory = category;
        }
        log(source, splitCategory, lev, filtered);
    }


    /** filter by STRING */
    private boolean isAllowed(final String filtered, final int level) {
        boolean noFilter = true;
        synchronized (throttleLock) {
            // The threshold is keyed by message text, and isMissing separates an absent key from a
            // stored value; a message is dropped when its level exceeds its stored threshold.
            final long threshold = throttle.get(filtered);
            if (!throttle.isMissing(threshold) && level > threshold) noFilter = false;
        }
        return noFilter;
    }


    @Override
    public long getDebugMask() {
        return sinks.lastSeen.getValue();
    }


    /**
     * Sets the bits in add, clears the bits in remove and returns the mask from before the change.
     * Example: mask 0101 with add 0010 and remove 0100 becomes 0011, and 0101 is returned.
     */
    public long updateDebugMask(final long add, final long remove) {
        final long result;
        if (sinks == null) {
            result = 0;
        } else {
            long mask;
            synchronized (debugMaskLock) {
                result = mask = sinks.lastSeen.getValue();
                mask |= add;
                mask &= (~remove);
                // An unchanged mask skips the flush and the notice.
                if (result == mask) { return result; }
                sinks.lastSeen.getAndSet(mask);
            }
            // Handlers are flushed before the notice with code 10, carrying the new mask in
            // decimal, is queued.
            sinks.getHandlerList().flush();
            sinks.getReplyHandler().flush();
            sinks.getAlternateHandler().flush();
            enqueueRecord(new CodedMessage(context, 10, "" + mask));
        }
        return result;
    }


    /** ------------- dispatch configuration -----------------*/
    /** filter by the level set for the current thread */
    public boolean shouldLog(final int level) {
        // Uses the same per-thread table as recordLevel: a thread with limit 20 rejects level 21
        // and accepts level 20.
        boolean noFilter = true;
        final String category = ManagedThread.currentName();
        synchronized (rateLock) {
            final long threshold = rateLimiter.get(category);
            if (!rateLimiter.isMissing(threshold) && threshold < (level & 0x7f)) noFilter = false;
        }
        return noFilter;
    }


    private LogEntry createEntry(final Object source, final String category, final int lev, final String filtered) {
        // Each entry takes the next clock value as its sequence number.
        final long time = clock.increment();
        // Bit 0x1000 stamps the entry with system time instead of the controller's own time
        // source.
        final TimeSource2 timeSource = (lev & 0x1000) == 0 ? context : TimeSource2.SYSTEM_TIME;
        return new LogEntry(timeSource,
            time,
            StringFormat.firstLine(ManagedThread.currentName()),
            StringFormat.firstLine(ManagedThread.currentContextName()),
            source,
            StringFormat.firstLine(filtered),
            category,
            lev, null
        );
    }


    private void enqueueRecord(final LogRecordPacket record) {
        synchronized (queueLock) {
            // Records are dropped silently once the backlog exceeds 40 times rateLimit.
            if (rateLimit >= 0) {
                if (queue.size() > (rateLimit * 40)) return;
            }
            queue.add(record);
            // Wakes the drainer only on the step from empty to non-empty, since drainQueue waits
            // only when the queue is empty and no flush is requested.
            if (queue.size() == 1) queueLock.wakeOne();
        }
    }


    private void setupConsole(final OctoTimeSource timeSource, AbstractXmlNode consoleConfig) {
        // With forceConsole set, an empty console node is made, and its enabled attribute is
        // ignored.
        if (consoleConfig == null && forceConsole) {
            consoleConfig = new XmlNode("console");
        }
        boolean enable = true;
        // When SystemClock3.enabled is false, console output is turned off regardless of the
        // config.
        if (consoleConfig == null || !SystemClock3.enabled) {
            sinks.getAlternateHandler().close();
            sinks.primaryFlag.getAndSet(false);
        } else {
            // enabled defaults to true, so a bare console node turns console output on.
            if (!forceConsole) enable &= XmlValues.getBooleanDefault(consoleConfig, "enabled", true);
            if (!enable) {
                sinks.getAlternateHandler().close();
                sinks.primaryFlag.getAndSet(false);
            } else {
                ConsoleLogger consoleLogger = new ConsoleLogger(sinks.getInboundCodec(), consoleConfig);
                sinks.setAlternateHandler(consoleLogger);
                sinks.primaryFlag.getAndSet(enable);
            }
        }
    }


    private void setupFile(final OctoTimeSource timeSource, final AbstractXmlNode fileConfig) {
        // The file handler is closed and its flag cleared first, so a missing or disabled file
        // node leaves file output off.
        sinks.getReplyHandler().close();
        sinks.secondaryFlag.getAndSet(false);
        if (fileConfig != null) {
            final boolean active = XmlValues.getBooleanDefault(fileConfig, "enabled", true);
            if (active) {
                RotatingLogger file = new RotatingLogger(sinks.getSessionNumber(), sinks.getName(), sinks.getOutboundCodec(), timeSource, fileConfig);
                sinks.setReplyHandler(file);
                sinks.secondaryFlag.getAndSet(active);
            }
        }
    }


    /** returns true if the server is enabled and started */
    private boolean setupServer(final OctoTimeSource timeSource, final AbstractXmlNode serverConfig) {
        boolean rs = false;
        if (serverConfig != null) {
            // Unlike console and file nodes, a server node stays off unless enabled is set.
            final boolean active = XmlValues.getBooleanDefault(serverConfig, "enabled", false);
            if (active) {
                HttpLogSender server = new HttpLogSender(sink, sinks, timeSource, serverConfig);
                // The sender is registered with SessionInfo before it is started.
                sinks.addListener(server);
                server.start();
                sinks.tertiaryFlag.getAndSet(active);
                rs = true;
            }
        }
        return rs;
    }


    private void dispatch(final LogRecordPacket packet) {
        // Each flag gates one handler: primaryFlag the alternate handler, secondaryFlag the reply
        // handler and tertiaryFlag the handler list.
        if (sinks.primaryFlag.get()) sinks.getAlternateHandler().write(packet);
        if (sinks.secondaryFlag.get()) sinks.getReplyHandler().write(packet);
        if (sinks.tertiaryFlag.get()) sinks.getHandlerList().write(packet);
    }


    private void markClosed() {
        synchronized (stateLock) {
            // The permit is added inside stateLock after state 3 is set, so a stop that wakes up
            // sees the closed state.
            stateLock.getAndSet(3);
            waitLock.addPermit();
        }
    }


    /**
     * These static accessors let other classes in this package reach private fields and lifecycle
     * steps.
     */
    static BooleanFlag flushSignalOf(final LogController log) {
        return log.flushSignal;
    }


    static File logFileOf(final LogController log) {
        return log.logFile;
    }


    static void close(final LogController log) {
        log.markClosed();
    }


    static void doLoadConfig(final LogController log) {
        log.loadConfig();
    }


    static void doShutdown(final LogController log) {
        log.doShutdown();
    }


    private static class LogThread extends ManagedThread {

        private final LogController owner;

        LogThread(final LogController owner, final String threadName, final int prio) {
            super(threadName, prio);
            this.owner = owner;
        }


        @Override
        public void runTask() {
            // The order matters: configuration comes first, then draining until stop, then
            // markClosed last, so stop's wait ends only after the handlers are closed.
            owner.loadConfig();
            owner.doShutdown();
            owner.markClosed();
        }
    }


}
