/*
 * Holds per-connection state built on a SocketSystem and its Program: a lazily created session, a
 * shared ShortIdGenerator and a tcpSockets counter kept on the scheduler's context. A context
 * whose program is the handler's scheduler is its own parent and creates the generator. Any other
 * context takes both its parent and its generator from the scheduler's context, so every context
 * of one handler draws ids from the same generator. resolveHandler asks the proxy config for a
 * connection type for each stream-capable element and opens the first one that gets a type.
 */
package prirono;

import prirono.util.BinaryUtil;

public final class ConnectionContext {

    public PendingRequests sessionKey;
    public final Program config;
    public final SocketSystem owner;
    public final ConnectionContext parent;
    public final ShortIdGenerator randomSource;
    private Clock tcpSockets;
    /**
     * Addresses of the direct connections made through this context.
     */
    public final java.util.Set<IpAddress> pending = new java.util.HashSet<IpAddress>();
    private final Runnable rescheduleTask = new TcpSocketDecrementTask(this);

    public ConnectionContext(final SocketSystem connectionHandler, final Program program) {
        Preconditions.checkArgument(program != null);
        Preconditions.checkArgument(connectionHandler != null);
        this.config = program;
        this.owner = connectionHandler;
        // The comparison is by reference, so only the scheduler's own program object makes a root
        // context.
        if (program != connectionHandler.scheduler) {
            parent = connectionHandler.scheduler.getConnectionContext();
            randomSource = this.parent.randomSource;
        } else {
            parent = this;
            randomSource = new ShortIdGenerator(BinaryUtil.random);
        }
    }

    public RequestHandle resolveHandler(final AddressSet urs) {
        final ProxyConfig proxy = getProxyConfig();
        // Elements are tried in getElements order and the first StreamFactory2 with a non-null
        // type wins. If none qualifies, the handle is created on NullPacket with code 40027.
        for (final ConfigNode n : urs.getElements()) {
            if (n instanceof StreamFactory2) {
                ConnectionType ct = proxy.evaluate(n);
                if (ct != null) {
                    return ((StreamFactory2) n).openStream(this, ct);
                }
            }
        }
        return RequestHandle.create(this, NullPacket.NULL_PACKET, 40027);
    }

    public static void initTcpSockets(final ChannelHandler host) {
        Program scheduler = host.getProgram();
        final ConnectionContext con = scheduler.getConnectionContext();
        // The counter belongs to the scheduler's context, not to the host's, and is opened only on
        // first use. Each call then adds one and submits the shared rescheduleTask to the host.
        if (con.tcpSockets == null) {
            con.tcpSockets = scheduler.statsGroup.openRange("tcpSockets", 4294967300L, 0L);
        }
        con.tcpSockets.moveBy(1L);
        host.submit(con.rescheduleTask);
    }

    public PendingRequests getSession() {
        // Created lazily without synchronization; later calls return the same PendingRequests
        // until the public field is reassigned.
        if (sessionKey == null) {
            sessionKey = new PendingRequests(config);
        }
        return sessionKey;
    }

    public ProxyConfig getProxyConfig() {
        return this.owner.getChannel();
    }

    public ProxyTargetManager getConnectionManager() {
        return this.owner.proxyHandler;
    }

    /**
     * The manager whose position streams of this context currently follow.
     */
    public ProxyTargetManager getCurrent() {
        // Returns the same proxyHandler as getConnectionManager.
        return this.owner.proxyHandler;
    }

    static Clock getTcpSockets(ConnectionContext ctx) {
        return ctx.tcpSockets;
    }
}
