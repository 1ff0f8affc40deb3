package prirono;

/**
 * Polls one proxy candidate: a rig per proxy port asks the host, through that port, for its own
 * web server. The first connected rig gives the session its result (40001); when every rig has
 * failed the session ends with 40003.
 */
public final class PollingSession extends SequentialTaskRunner {
    // Ports a proxy on the candidate host is looked for on.
    private static final int[] PROXY_PORTS = { 8080, 3128 };

    final Program scheduler;
    final IpAddress host;
    private int attempts;
    private ProbedProxyConfig result;

    PollingSession(final Program program, final IpAddress host) {
        super(program);
        this.scheduler = program;
        this.host = host;
    }

    @Override
    protected void begin() {
        attempts = PROXY_PORTS.length;
        final HostPort2 target = new HostPort2(host, 80);
        for (int i = 0; i < PROXY_PORTS.length; i++) {
            final HostPort2 proxy = new HostPort2(host, PROXY_PORTS[i]);
            final ProxyHttpTest test = new ProxyHttpTest(scheduler, proxy, true, target);
            test.submit(new CompletionHandler(this, proxy, test));
            if (isLogVerbose()) {
                test.submit(new StatusLogger(this, test));
            }
            attach(test);
            test.start();
        }
        if (isLogVerbose()) {
            submit(new PollingSessionLogTask(this));
        }
    }

    /**
     * The proxy setting found, or null while none succeeded.
     */
    public ProbedProxyConfig getChannel() {
        return result;
    }

    public boolean succeeded() {
        return isConnected();
    }

    /**
     * Whether each completed rig and the session's end are logged.
     */
    static boolean isLogVerbose() {
        return HttpConnector.isWarned();
    }

    static void setResult(final PollingSession s, final ProbedProxyConfig config) {
        // Only the first success is kept.
        if (s.result == null) {
            s.result = config;
        }
    }

    static boolean applyStateOf(final PollingSession s, final int code) {
        return s.applyState(code);
    }

    static int getAttempts(final PollingSession s) {
        return s.attempts;
    }

    static void setAttempts(final PollingSession s, final int attempts) {
        s.attempts = attempts;
    }

    static int pendingOf(final PollingSession s) {
        return s.attempts;
    }

    static void setPendingOf(final PollingSession s, final int pending) {
        s.attempts = pending;
    }
}
