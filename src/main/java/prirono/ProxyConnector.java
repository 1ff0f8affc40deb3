package prirono;

/**
 * Looks for an HTTP proxy for a session: the proxy host name is resolved through the session's
 * server pool, then the addresses are polled one after another (a PollingSession each). The first
 * poll that succeeds completes the connector with 40001 and its proxy setting; when no address is
 * left it ends with 40003.
 */
public final class ProxyConnector extends SequentialTaskRunner {
    // The host name a local network announces its proxy under.
    private static final String PROXY_HOST = "wpad";

    private final ReconnectableSession session;
    private IpAddress[] current = new IpAddress[0];
    private int next;
    int remaining;
    private ProxyConfig config;

    ProxyConnector(final Program program, final ReconnectableSession session) {
        super(program);
        this.session = session;
    }

    @Override
    protected void begin() {
        // ProxyResolvedTask stores and sorts the resolved addresses and polls the first one.
        final SourceList resolver = ReconnectableSession.getServerPool(session).getOrCreate(PROXY_HOST);
        resolver.submit(new ProxyResolvedTask(this, resolver, PROXY_HOST));
    }

    public boolean isDone() {
        return isFinished();
    }

    public void onDone(final Runnable task) {
        submit(task);
    }

    /**
     * The proxy setting found, or null when none was.
     */
    public ProxyConfig getConfig() {
        return config;
    }

    static IpAddress[] getCurrent(final ProxyConnector c) {
        return c.current;
    }

    static void setCurrent(final ProxyConnector c, final IpAddress[] addresses) {
        c.current = addresses == null ? new IpAddress[0] : addresses;
        c.next = 0;
    }

    /**
     * Keeps only the address whose poll succeeded.
     */
    static void setCurrent(final ProxyConnector c, final IpAddress address) {
        setCurrent(c, new IpAddress[] { address });
    }

    static void setChannel(final ProxyConnector c, final ProxyConfig config) {
        c.config = config;
    }

    static boolean complete(final ProxyConnector c, final int code) {
        return c.applyState(code);
    }

    static boolean abort(final ProxyConnector c, final int code) {
        Log2.log((Object) (c + " " + StatusCodes.describe(code)), 10, "{%]RIr");
        return c.applyState(code);
    }

    static void connectNext(final ProxyConnector c) {
        if (c.next >= c.current.length) {
            complete(c, 40003);
            return;
        }
        final IpAddress address = c.current[c.next++];
        final PollingSession poll = new PollingSession(c.timer, address);
        c.remaining = 1;
        poll.submit(new ProxyPollResultTask(c, poll, address));
        c.attach(poll);
        poll.start();
    }
}
