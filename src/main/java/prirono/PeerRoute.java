package prirono;

/**
 * The listening route of an octostream address. PeerLinkAcceptor reads the open requests arriving on
 * the base channel, checks them against the route's filter and hands each new PeerLink to this
 * route, which passes it on to its handler.
 */
public final class PeerRoute extends RouteChannel implements Connector4
{
    /** The local address the links of this route are opened on. */
    final OctoStreamProtocol routeRequest;
    /** Decodes the open requests and builds the links' endpoints. */
    final PacketFactory transport;
    /** Remote and local addresses an open request must match; null accepts all. */
    final PairComparator settings;
    /** Server-side parameters given to each link's endpoint. */
    final String name;

    PeerRoute(OctoStreamProtocol parent, ConnectionContext context)
    {
        super(context, parent);
        this.routeRequest = parent;
        this.transport = parent.protocol;
        this.settings = (PairComparator) parent.getAttribute(NodeAttribute.FILTER);
        this.name = (String) parent.getAttribute(NodeAttribute.PARAMS_SERVER);
    }

    /**
     * Follows the base channel each time it reports: once the channel has finished, the route ends
     * with the channel's result, named after part.
     */
    void begin(FramedChannel base, String part, ChannelAddress request)
    {
        if (base.hasEnded() && !hasEnded())
        {
            Log2.log(this + " base " + request + " ended: " + base.getLabel(), 15, "{%]lAT");
            fail(base, part);
        }
    }
}
