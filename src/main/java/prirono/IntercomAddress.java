package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * Stream address of an intercom peer, given by host and port. The local flag makes every session
 * fail and adds routing cost.
 */
public final class IntercomAddress extends StreamFactory2 {

    public IntercomAddress(HostPort address) {
        this(address.getHost(), address.getPort());
    }

    public IntercomAddress(String host) throws LocatedException {
        this(new HostPort(host));
    }

    public IntercomAddress(String host, int port) {
        this(host, port, null, false);
    }

    public IntercomAddress(String host, int port, MapCollection context, boolean local) {
        super(context);
        // Interning gives equal hosts one shared String instance.
        this.host = host.intern();
        // 88888 is kept as a full int, but every other port is narrowed to its low 16 bits,
        // read as unsigned. Example: 40000 is stored as 40000.
        if (port != 88888) {
            this.port = port & 0xFFFF;
        } else {
            this.port = port;
        }
        this.local = local;
    }

    /**
     * Matches any IntercomAddress with the same host and port; properties and local are ignored.
     */
    public boolean accepts(Object snapshot) {
        boolean result = false;
        if (snapshot instanceof IntercomAddress) {
            IntercomAddress address = (IntercomAddress) snapshot;
            if (host.equals(address.host) && port == address.port) {
                result = true;
            }
        }
        return result;
    }

    public int combinedFlags() {
        return 8;
    }

    /**
     * Local addresses cost 10000 more, which favours other routes.
     */
    public int getRouteCost() {
        return local ? 10000 : 0;
    }

    /**
     * Works only inside the superserver with the same host. From another loop the work moves to
     * that host's loop. On the host's own loop, the host is touched and a channel is opened
     * directly.
     */
    public final ProtocolListener buildStream(ConnectionContext context) {
        ProtocolListener result;
        IntercomHost wwwHost = context.owner.activeSession;
        if (wwwHost == null) {
            result = ChannelListener.create(context.config, this, "Not in a superserver", 40027);
        } else if (!wwwHost.getConfig().localName.equals(host)) {
            result = ChannelListener.create(context.config, this, "We're " + wwwHost.config.localName, 40106);
        } else if (wwwHost.loop != context.config) {
            result = createStream(context, wwwHost.loop);
        } else {
            wwwHost.touch();
            if (context.owner.config.logEnabled) {
                Log2.log((Object) ("{%]rN1" + this), 15, "{%]dWV");
            }
            result = new ContextChannel(this, context.config, this, wwwHost);
        }
        return result;
    }

    /**
     * Local addresses always fail with 40109. If the host matches the superserver, a pipe pair is
     * built: the near end gets any initial streams, and the far end is attached on the host loop.
     * A failed attach fails the request with 40045.
     */
    public final RequestHandle buildSession(ConnectionContext session, ConnectionType policy, RingBuffer streams) {
        RequestHandle result;
        if (local) {
            Log2.log((Object) ("{%]vBu" + this), 12, "{%]dWV");
            result = RequestHandle.create(session, this, 40109);
        } else {
            IntercomHost wwwHost = session.owner.activeSession;
            if (wwwHost == null) {
                Log2.log((Object) ("{%]Mbr" + this + "{%]l4n"), 12, "{%]dWV");
                result = RequestHandle.create(session, this, 40027);
            } else if (host.equals(wwwHost.getConfig().localName)) {
                // The far end uses port 88888, which the constructor keeps unnarrowed.
                PeerHandler[] pair = PipeEndpoint.createPair(session.config, new IntercomAddress(host, 88888), this);
                PeerHandler local2 = pair[0];
                if (streams != null) {
                    local2.write(streams, true, streams);
                }
                result = new RequestHandle(session, this);
                DeferredSubmit next = new DeferredSubmit(this, local2, result);
                result.submit(next);
                local2.addListener(next);
                if (!pair[1].attachTo(wwwHost.loop, new IntercomFarEndHandler(this, wwwHost, local2, next))) {
                    result.applyState(40045);
                }
            } else if (wwwHost.loop != session.config) {
                result = createSession(session, policy, streams, wwwHost.loop);
            } else {
                wwwHost.touch();
                if (session.owner.config.logEnabled) {
                    Log2.log((Object) ("{%]Z1I" + this), 15, "{%]dWV");
                }
                ResolverTask resolver = new ResolverTask(this, session, this, port, streams, wwwHost);
                result = resolver;
                resolver.begin();
            }
        }
        return result;
    }

    public final IntercomAddress withContext(Transformer2 context) {
        IntercomAddress result = this;
        MapCollection newContext = context.reconcile(this);
        boolean wantDirect;
        // && binds tighter than ||, so a forcing policy alone sets direct. A new instance is built
        // only when properties or the direct flag change.
        if (local && context != PacketNames.DEFAULT_POLICY || AddressParser.forcesDirect(context)) {
            wantDirect = true;
        } else {
            wantDirect = false;
        }
        if (newContext != attributes || wantDirect != local) {
            result = new IntercomAddress(host, port, newContext, wantDirect);
        }
        return result;
    }

    public final StreamPacket newView() {
        return new IntercomUrl(this);
    }

    protected final XmlNode buildXml(ObjectHashMap context) {
        context.put("peer", toAddressString());
        return new XmlNode("intercom", context);
    }

    public final StreamFactory2 bindSource(Transformer2 context) {
        return withContext(context);
    }

    public ConfigNode getParent() {
        return null;
    }

    public final int hashCode() {
        // Uses only host and port, the same fields accepts compares, so accepted addresses hash
        // equally.
        return host.hashCode() ^ port << 16;
    }

    public TextAppender transform(TextAppender buffer) {
        buffer.appendOrNull("intercom:").appendOrNull(toAddressString());
        return buffer;
    }

    final String toAddressString() {
        // Shared by the XML and text forms, so both use host:port.
        return host + ":" + port;
    }

    public final int port;
    public final String host;
    public final boolean local;
}
