package prirono;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.ObjectHashMap;
import prirono.util.Flag;
import prirono.util.Runnables;

/**
 * Hosts intercom peer sessions and per-octoport listeners for one program.
 */
public final class IntercomHost extends SequentialTaskRunner implements SessionListener, Flag {
    
    private final Monitor lock = Monitor.namedMonitor(this, "{%]hN6");
    final ObjectHashMap connections = new ObjectHashMap();
    private final ObjectHashMap listeners = new ObjectHashMap();
    private boolean started;
    IntercomConfig config;
    IntercomAddress router;
    final AddressRouter channelManager;
    /** The program the host runs on; work for the host moves to this loop. */
    final Program loop;
    /** When a channel was last opened through the host, in ms. */
    private long lastTouched;
    
    public IntercomHost(final Program object, final IntercomConfig intercomConfig) {
        super(object);
        loop = object;
        config = intercomConfig;
        router = intercomConfig.createListener();
        channelManager = new AddressRouter(object.getConnectionContext());
        attach(channelManager);
    }
    
    /**
     * Records that a channel is being opened through the host now.
     */
    void touch() {
        lastTouched = loop.nowMillis();
    }
    
    public IntercomConfig getConfig() {
        synchronized (lock) {
            return config;
        }
    }
    
    /**
     * Listeners can be bound only before the host runs. Ports are masked to 16 bits, so 70000
     * becomes 4464. A second bind on the same octoport fails with 40106.
     */
    void bindListener(final int port, final ChannelListener listener) {
        if (isInProgress()) {
            listener.fail(this, "intercom2");
        } else {
            final Integer octoport = 65535 & port;
            if (listeners.containsKey(octoport)) {
                listener.failWithMessage(40106, "intercom2:" + octoport + " already bound");
            } else {
                listeners.put(octoport, listener);
                listener.submit(Runnables.toRunnable(listeners, octoport));
            }
        }
    }
    
    @Override
    protected void onInit() {
        channelManager.setPacketFactory(this);
        channelManager.routeAll(config.bind);
    }
    
    @Override
    protected void onStop() {
        closeListeners();
        disconnectExcept(BaseCollection.EMPTY, getOutcome());
        super.onStop();
    }
    
    /**
     * Iterates a copy, so failing sessions never walks the live map. Sessions whose endpoint is in
     * excludes are kept.
     */
    private void disconnectExcept(final BaseCollection excludes, final Outcome outcome) {
        final IntercomPeerSession[] sessionArray = new IntercomPeerSession[connections.size()];
        connections.copyValues(sessionArray);
        for (final IntercomPeerSession session : sessionArray) {
            if (!excludes.containsKey(session.endpoint)) session.failPeers(outcome);
        }
    }
    
    @Override
    public void onResult(final PeerHandler endpoint) {
        final HandshakeConnection connection = new HandshakeConnection(this, endpoint);
        addChild(connection);
        connection.start();
    }
    
    /**
     * Registers with the scope's registry at most once per host.
     */
    void register() {
        if (!started) {
            started = true;
            final ServiceRegistry registry = timer.getRegistries().get(timer.getContext().getScope());
            addChild(registry);
            registry.register("Intercom2", this);
        }
    }
    
    /**
     * A connection to an unbound octoport is failed with a message naming the port.
     */
    void deliver(final PeerHandler data, final int octoport) {
        final ChannelListener listener;
        if ((listener = (ChannelListener) listeners.transform(Integer.valueOf(octoport))) == null) {
            data.onMessage("No listener on octoport " + octoport);
        } else {
            listener.handle(data);
        }
    }
    
    private void closeListeners() {
        final ChannelListener[] listenerArray = new ChannelListener[listeners.size()];
        listeners.copyValues(listenerArray);
        ListenerUtil.closeArrayDefault(listenerArray);
    }
    
    /**
     * An unbound port always counts as available.
     */
    boolean isPortAvailable(final int port) {
        final ChannelListener listener;
        return (listener = (ChannelListener) listeners.transform(Integer.valueOf(port))) == null ? true : listener.isReady6();
    }
    
    /**
     * An address is our own if it is a configured peer or equals the local name.
     */
    public boolean accepts(final String address) {
        final IntercomConfig config;
        return (config = getConfig()).peers.containsKey(address) || config.localName.equals(address);
    }
    
    /**
     * Outgoing sessions are created only for configured peers. Unknown addresses yield null and
     * nothing is cached.
     */
    IntercomPeerSession getOrCreateConnection(final String address) {
        IntercomPeerSession session;
        if ((session = (IntercomPeerSession) connections.transform(address)) == null) {
            if (config.peers.containsKey(address)) {
                session = new IntercomPeerSession(this, address);
                addChild(session);
                connections.put(address, session);
            } else session = null;
        }
        return session;
    }
}
