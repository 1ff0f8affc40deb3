/*
 * Addresses a numbered sub-channel, the port, carried over an inner ChannelAddress, where 99999 is
 * a wildcard meaning an id is drawn from the session. Sessions for an inner address are kept as
 * OctogramSession values in the owner's closed map, which is read and written under the owner's
 * errorTag lock. createBase finds or creates that session and wraps it in a ChannelSession.
 * createRequest and the static dispatch go through queueConnect, which tries an id on a compatible
 * cached session before falling back to a ServerConnection. Equality, hashing, text form, header
 * size and route cost all build on the inner address.
 */
package prirono;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class OctoPortAddress extends ChannelAddress {
    public final int port;
    /**
     * The carrier address. Header size, route cost and compatibility are derived from it.
     */
    public final ChannelAddress inner;

    private void queueConnect(ResultHandler4 attempt, ConnectionContext context, ConnectionType type) {
        ConnectionAttempt tuning;
        FramedChannel channel = null;
        SocketSystem manager = context.owner;
        // The scan and the read of tuning both happen under errorTag. The ServerConnection is
        // created only after the lock is released.
        synchronized (manager.errorTag) {
            BidirectionalIterator it = manager.closed.listIterator();
            while (it.hasNext()) {
                ChannelAddress candidate = (ChannelAddress) it.next();
                if (this.inner.isCompatible(context, candidate)) {
                    OctogramSession cache = (OctogramSession) it.currentValue();
                    int id = cache.nextId(true, context.randomSource);
                    // An id of 0 means the session has none to give, so the candidate is skipped.
                    if (id != 0) {
                        if (manager.config.logEnabled) {
                            Log2.log(new StringBuilder("{%]HAE").append(candidate).append("{%]HZ5").append(id).append("{%]j0T").append((Object) this).toString(), 15, "{%]ZSx");
                        }
                        OctoPortAddress address = new OctoPortAddress(id, candidate);
                        FramedChannel found = new ChannelSession(context.config, address, cache, false);
                        // Only a session for which hasEnded() reports true is handed straight to
                        // the attempt, and that ends the scan.
                        if (found.hasEnded()) {
                            channel = found;
                            break;
                        }
                    }
                }
            }
            tuning = manager.tuning;
        }
        if (channel != null) {
            attempt.handleResult(channel);
            return;
        }
        // Fallback when no cached session was taken.
        ConnectionAttempt session = new ServerConnection(this, tuning, this.inner, context.parent, type);
        session.tryAcquire(context.config.wrap(new ConnectionCheckTask(this, session, attempt, context, type)));
    }

    @Override
    public boolean hasWildcardPort() {
        // Counts as a wildcard when this port is 99999 or the inner address itself has a wildcard
        // port.
        return this.port == 99999 || this.inner.hasWildcardPort();
    }

    @Override
    public FramedChannel createBase(ConnectionContext context) {
        OctoPortAddress address = this;
        if (context.owner.config.logEnabled) {
            Log2.log(new StringBuilder("{%]rN1").append((Object) this).toString(), 15, "{%]ZSx");
        }
        // The session map is keyed by the inner address rebound with Transformer2.limitedFlow, so
        // lookups and inserts use the same key form.
        ChannelAddress rebound = this.inner.rebind(Transformer2.limitedFlow);
        synchronized (context.owner.errorTag) {
            Object existing = context.owner.closed.transform(rebound);
            OctogramSession cache;
            if (existing instanceof OctogramSession) {
                cache = (OctogramSession) existing;
            } else {
                cache = new OctogramSession(context.parent, rebound);
                context.owner.closed.put(rebound, cache);
            }
            // A wildcard port is replaced by a concrete id from the session, and this address's
            // attributes are kept.
            if (this.port == 99999) {
                int id = cache.nextId(false, context.randomSource);
                address = new OctoPortAddress(id, rebound, this.attributes);
            }
            return new ChannelSession(context.config, address, cache, false);
        }
    }

    @Override
    public ConfigNode getParent() {
        return this.inner;
    }

    public OctoPortAddress withSubstitution(Transformer2 transformer) {
        ChannelAddress substituted = transformer.applyToChannel(this.inner);
        MapCollection map = transformer.reconcile(this);
        // Returns this when neither the inner address nor the attribute map was replaced, compared
        // by identity. Callers can therefore tell by reference whether a substitution happened.
        if (substituted != this.inner || map != this.attributes) {
            return new OctoPortAddress(this.port, substituted, map);
        }
        return this;
    }

    @Override
    protected boolean isCompatible(ConnectionContext context, ChannelAddress other) {
        // Compatible only with another OctoPortAddress whose inner address is compatible. Ports
        // are not compared.
        return other instanceof OctoPortAddress && this.inner.isCompatible(context, ((OctoPortAddress) other).inner);
    }

    static void dispatch(OctoPortAddress address, ResultHandler4 attempt, ConnectionContext context, ConnectionType type) {
        address.queueConnect(attempt, context, type);
    }

    @Override
    public int getHeaderSize() {
        // Each layer adds 4 bytes to the inner header size.
        return this.inner.getHeaderSize() + 4;
    }

    @Override
    protected XmlNode buildXml(ObjectHashMap map) {
        // The port is written as stored, so a wildcard appears as 99999.
        map.put("octoport", Integer.toString(this.port));
        LinkedEntryList children = new LinkedEntryList();
        // A PrefixedGram over an UdpAddress, where each accepts its inner, is written flat as
        // attributes of one "octogram" node. A prefix of -1 is omitted. Any other inner is nested
        // as a child element.
        if (this.inner instanceof PrefixedGram && isCompatible(this.inner)) {
            PrefixedGram prefixed = (PrefixedGram) this.inner;
            if (prefixed.inner instanceof UdpAddress && prefixed.isCompatible(prefixed.inner)) {
                if (prefixed.index != -1) {
                    map.put("prefix", Integer.toString(prefixed.index));
                }
                ((UdpAddress) prefixed.inner).writeXml(map);
                return new XmlNode("octogram", map, children);
            }
        }
        children.add(this.inner.toXml());
        return new XmlNode("octogram", map, children);
    }

    @Override
    public boolean accepts(Object other) {
        if (other instanceof OctoPortAddress) {
            OctoPortAddress that = (OctoPortAddress) other;
            // Requires an exact match on port and inner address, the same two values hashCode
            // uses.
            return this.port == that.port && this.inner.equals(that.inner);
        }
        return false;
    }

    @Override
    public ResultHandler4 createRequest(ConnectionContext context, ConnectionType type) {
        if (context.owner.config.logEnabled) {
            Log2.log(new StringBuilder("{%]Z1I").append((Object) this).toString(), 15, "{%]ZSx");
        }
        ResultHandler4 attempt = new ResultHandler4(context, this);
        // Without a connection type, the request fails at once with state 40027 instead of
        // connecting.
        if (type == null) {
            attempt.applyState(40027);
        } else {
            queueConnect(attempt, context, type);
        }
        return attempt;
    }

    private OctoPortAddress(int port, ChannelAddress inner, MapCollection map) {
        super(map);
        this.inner = inner;
        // Concrete ports are narrowed to a signed 16-bit value, so 40000 is stored as -25536. Only
        // the 99999 wildcard keeps its full value.
        if (port != 99999) {
            this.port = (short) port;
        } else {
            this.port = port;
        }
    }

    public OctoPortAddress(int port, ChannelAddress inner) {
        this(port, inner, null);
    }

    @Override
    public ChannelAddress rebind(Transformer2 transformer) {
        return withSubstitution(transformer);
    }

    @Override
    public int hashCode() {
        return hash(this.inner.hashCode(), this.port);
    }

    @Override
    public TextAppender transform(TextAppender appender) {
        // The text form is the inner address followed by ":" and the port.
        return this.inner.transform(appender).appendChar(':').appendInt(this.port);
    }

    static int hash(int base, int port) {
        // Puts the port in the upper 16 bits, added to the inner hash and shifted by a fixed
        // offset.
        return (port << 16) + base - 1992814333;
    }

    @Override
    public int getRouteCost() {
        // Each layer adds 12 to the inner route cost.
        return 12 + this.inner.getRouteCost();
    }
}
