package prirono;

import prirono.client.ClientLog;
import prirono.collections.util.ObjectHashMap;
import prirono.util.LocatedException;
import prirono.util.LongCounter;
import prirono.util.Runnables;

public final class SocketSystem implements MarkerInterface {
    private static final SocksConfig DEFAULT_CONFIG = new SocksConfig(null);
    public ConnectionAttempt tuning;
    public SocksConfig config;
    private IpAddress preferredAddress;
    public final ObjectHashMap sessions;
    public final Monitor statusTag;
    public final ObjectHashMap connections;
    public final Monitor sessionTag;
    public final ObjectHashMap listeners;
    public final Monitor errorTag;
    public final ObjectHashMap pending;
    public final ObjectHashMap closed;
    public final LongCounter clock;
    public IntercomHost activeSession;
    private boolean started;
    final AddressProvider context;
    public final Program scheduler;
    public final HandlerFactory policy;
    public final TcpNetwork network;
    public final HttpRequestInterceptor hub;
    private final boolean hasSettings;
    public final ServiceChannelFactory factory;
    public final ProxyTargetManager proxyHandler;
    public final RequestQueue limiter;

    public SocketSystem(AddressProvider context, TcpNetwork network,
            HandlerFactory policy,
            TaskFactory settingsSource, ServiceChannelFactory factory,
            IpAddress preferredAddress) {
        config = DEFAULT_CONFIG;
        this.preferredAddress = IpAddress.LOOPBACK_V4;
        sessions = new ObjectHashMap();
        statusTag = Monitor.monitorOf("{%]ngm");
        connections = new ObjectHashMap();
        sessionTag = Monitor.monitorOf("{%]sss");
        listeners = new ObjectHashMap();
        errorTag = Monitor.monitorOf("{%]JI1");
        pending = new ObjectHashMap();
        closed = new ObjectHashMap();
        clock = new LongCounter(0L);
        activeSession = null;
        started = false;
        this.context = context;
        this.scheduler = context.getExecutor();
        this.policy = policy;
        this.network = network;
        // Falls back to HttpRequestInterceptor.defaultFactory when the settings provide no handler.
        HttpRequestInterceptor handler = ClientLog.getSettings().createHandler(context.getConfig());
        hub = handler != null ? handler : HttpRequestInterceptor.defaultFactory;
        this.hasSettings = settingsSource != null;
        this.factory = factory;
        try {
            // If parsing fails, config stays DEFAULT_CONFIG and the user is told defaults apply.
            // This must run before the proxy branch, which reads config.bindAddress.
            config = new SocksConfig(context.getConfig(), hasSettings);
        } catch (LocatedException exception) {
            Log2.log(new StringBuilder(String.valueOf(
                    exception.getMessage())).append("\nDefault values will be used for all settings").toString(), "Bad socket system configuration", 5, "{%]ZSx");
        }
        // The "noproxyexam" property turns off proxy handling entirely; getChannel then builds a
        // fresh ProxySettings(0, this) on each call.
        if (context.getProperty("noproxyexam") != null)
            proxyHandler = null;
        else {
            int initialStep;
            // Step 2 without settings uses the configured bind address. Step 1 uses the given
            // preferred address. Step 0 keeps loopback.
            if (!hasSettings) {
                initialStep = 2;
                this.preferredAddress = config.srcAddress;
            } else if (preferredAddress != null) {
                this.preferredAddress = preferredAddress;
                initialStep = 1;
            } else
                initialStep = 0;
            ProxySettings proxySettings
                    = new ProxySettings(initialStep, this);
            proxyHandler = new ProxyTargetManager(scheduler, proxySettings, settingsSource, factory);
        }
        int maxConnections = ClientLog.getSettings().getMaxConnections();
        // Zero or negative means no connection limiter, and limiter stays null.
        if (maxConnections > 0)
            limiter = new RequestQueue(maxConnections);
        else
            limiter = null;
    }

    public ProxyConfig getChannel() {
        return (proxyHandler == null ? new ProxySettings(0, this) : proxyHandler.currentState().target);
    }

    public void setAddress(IpAddress interface_addr) {
        // Ignored without settings. Wildcard, unchanged, and loopback addresses (once one is
        // preferred) leave the current address in place.
        if (hasSettings) {
            if ((interface_addr.isLoopback() && preferredAddress != null) || interface_addr.isWildcard() || interface_addr.sameAs(preferredAddress))
                return;
            Log2.log(new StringBuilder("{%]A5g").append(interface_addr).toString(), 15, "{%]ZSx");
            preferredAddress = interface_addr;
        }
    }

    public IpAddress getAddress() {
        return preferredAddress;
    }

    private void sendUdpStats() {
        RouteHandle counter = context.getStatsRoot().child("sockets").child("udpSendfails");
        SessionClockFactory queue = scheduler.getNetworkQueue().current();
        Clock timer = queue.createClock(counter.target, 20L);
        queue.submit(new ResultDeliverTask(this, timer));
    }

    public void start() {
        // Idempotent: only the first call posts the proxy handler and server start tasks.
        if (!started) {
            started = true;
            if (proxyHandler != null)
                scheduler.submit(Runnables.toRunnable((Startable2) proxyHandler));
            context.getSettings().createStream(scheduler, this);
            scheduler.submit(new ServerStartTask(this));
        }
    }

    static void runUdpStats(SocketSystem manager) {
        manager.sendUdpStats();
    }

    static SocksConfig defaults() {
        return DEFAULT_CONFIG;
    }

}
