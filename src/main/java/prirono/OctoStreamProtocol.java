package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * Pairs a transport with a packet protocol chosen by name.
 */
public final class OctoStreamProtocol extends ContainerNode {

    public final ChannelAddress transport;
    public final PacketFactory protocol;

    public OctoStreamProtocol(final String protocolName,
                      final ChannelAddress transport)
        throws LocatedException {
        super(null);
        // The name is required and must be listed in PROTOCOL_BY_NAME.
        if (protocolName == null) {
            throw new LocatedException(
                "Octostream protocol must be specified");
        }
        this.protocol = (PacketFactory) PROTOCOL_BY_NAME.transform(protocolName);
        if (this.protocol == null) {
            throw new LocatedException("Unknown octostream protocol '"
                + protocolName + "'");
        }
        this.transport = transport;
    }

    void connect(final FramedChannel channel,
                 final RingBuffer input,
                 final ResultFuture output) {
        // Built with no params on the channel's own transport.
        final OctoStreamProtocol recoded =
            new OctoStreamProtocol(channel.getRequest(),
                this.protocol, null);
        final PeerLink w = new PeerLink(channel,
               (String) this.getAttribute(NodeAttribute.PARAMS_CLIENT),
               recoded,
               this,
               null);
        channel.setHandler((Listener) w);
        // Polls when there is no input or feeding it returned zero or less.
        if (input == null || w.feed((ByteReader) input) <= 0) {
            w.poll();
        }
        w.attachDispatcher(output);
    }

    @Override
    public ResultFuture resolveWithCallback(final ConnectionContext context,
                                                 final ConnectionType type,
                                                 final RingBuffer initial) {
        if (context.config.logging.debug) {
            Log2.log((Object) ("{%]Z1I"
                + this + "{%]OvC"
                + type), 15, "{%]ZSx");
        }
        // The direct path needs a type that allows it and an OctoPortAddress over a PrefixedGram
        // with prefix -1 over a UdpAddress. The target has the form address:port:protocol name.
        if (type != null && type.pureTcp && this.transport instanceof OctoPortAddress) {
            final OctoPortAddress p = (OctoPortAddress) this.transport;
            if (p.inner instanceof PrefixedGram
                && ((PrefixedGram) p.inner).index == -1
                && ((PrefixedGram) p.inner).inner instanceof UdpAddress) {
                final PrefixedGram g = (PrefixedGram) p.inner;
                final String target = ((UdpAddress) g.inner).address
                    + ":" + p.port + ":"
                    + this.protocol.getName();
                return TcpEndpoint.connectViaProxy(context, this, target, type, initial);
            }
        }
        // Otherwise the result is returned at once and finished by ConnectJob when the attempt
        // is done.
        final ResultFuture result = new ResultFuture(context, this, initial);
        final ResultHandler4 attempt = this.transport.createRequest(context, type);
        attempt.submit(new ConnectJob(this, attempt, result, initial));
        return result;
    }

    @Override
    public Listener2 open(final ConnectionContext session) {
        if (session.config.logging.debug) {
            Log2.log((Object) ("{%]rN1"
                + this), 15, "{%]ZSx");
        }
        return PeerLinkAcceptor.createRoute(this, session);
    }

    OctoStreamProtocol(final ChannelAddress transport,
               final PacketFactory protocol,
               final MapCollection params) {
        super(params);
        this.transport = transport;
        this.protocol = protocol;
    }

    /**
     * Builds the XML form of this node.
     * @param params The attributes of the node.
     * @return the XML form of this node.
     */
    @Override
    protected XmlNode buildXml(final ObjectHashMap params) {
        final LinkedEntryList children = new LinkedEntryList();
        // The protocol is always an attribute. When every layer is simple the transport is
        // flattened into attributes, with prefix left out when it is -1; otherwise it is a nested
        // child.
        params.put("protocol", this.protocol.getName());
        if (this.transport instanceof OctoPortAddress) {
          if (this.isCompatible(this.transport)) {
            final OctoPortAddress o = (OctoPortAddress) this.transport;
            if (o.inner instanceof PrefixedGram && o.isCompatible(o.inner)) {
                final PrefixedGram u = (PrefixedGram) o.inner;
                if (u.inner instanceof UdpAddress) {
                    if (u.isCompatible(u.inner)) {
                        final UdpAddress inetu = (UdpAddress) u.inner;
                        params.put("octoport", Integer.toString(o.port));
                        if (u.index != -1) {
                            params.put("prefix", Integer.toString(u.index));
                        }
                        inetu.writeXml(params);
                        return new XmlNode("octostream", params, children);
                    }
                }
            }
          }
        }
        children.add(this.transport.toXml());
        return new XmlNode("octostream", params, children);
    }

    public static final PacketFactory[] PROTOCOLS = {
        NetInputStream.factoryFor(ReliableConnection.FACTORY_ONE),
        NetInputStream.factoryFor(ReliableConnection.FACTORY_TWO),
        NetInputStream.factoryFor(ReliableConnection.FACTORY_THREE),
    };

    /**
     * Static initializers run in textual order, so the block filling this map must stay after
     * PROTOCOLS and this field.
     */
    public static final ObjectHashMap PROTOCOL_BY_NAME =
        new ObjectHashMap();

    static {
        for (PacketFactory p : PROTOCOLS) {
            PROTOCOL_BY_NAME.put(p.getName(), p);
        }
    }

    /**
     * Returns a network object based on this object but with any known
     * sensitive information removed or exchanged for legal values.
     * @return a network object based on this object but with any known
     * sensitive information removed or exchanged for legal values.
     */
    @Override
    public ContainerNode rebind(final Transformer2 sanitizer) {
        return this.sanitized(sanitizer);
    }

    public OctoStreamProtocol sanitized(final Transformer2 sanitizer) {
        final ChannelAddress transport = sanitizer.applyToChannel(this.transport);
        final MapCollection params = sanitizer.reconcile(this);
        // Returns this when the sanitizer returned the same transport and params objects.
        return transport != this.transport || params != this.attributes
            ? new OctoStreamProtocol(transport, this.protocol, params)
            : this;
    }

    /**
     * Returns <code>true</code> if <code>no</code> is of the same type and
     * contains the same underlying members.
     * @param no The object to test for equality with this.
     * @return <code>true</code> if <code>no</code> is of the same type and
     *         contains the same underlying members.
     */
    @Override
    public boolean accepts(final Object no) {
        if (no instanceof OctoStreamProtocol) {
            final OctoStreamProtocol p = (OctoStreamProtocol) no;
            // Params are not compared; the protocol is compared by identity, and hashCode also
            // uses only the transport.
            return this.transport.equals(p.transport)
                && this.protocol == p.protocol;
        } else {
            return false;
        }
    }

    @Override
    public ConfigNode getParent() {
        return this.transport;
    }

    /**
     * Returns the hash code of this network object.
     * @return the hash code of this network object.
     */
    @Override
    public int hashCode() {
        return this.transport.hashCode() - 1992814333;
    }

    @Override
    public TextAppender transform(final TextAppender sink) {
        // Text form is the transport, '+', then the protocol name.
        return this.transport
            .appendTo(sink)
            .appendChar('+')
            .appendOrNull(this.protocol.getName());
    }

    /**
     * Returns an estimate of the number of characters
     * {@link #appendTo(TextAppender)} will write.
     * @return an estimate of the number of characters this object uses in its
     *         externalized state.
     */
    @Override
    public int getRouteCost() {
        // Allows 30 characters for the separator and protocol name.
        return 30 + this.transport.getRouteCost();
    }
}
