/*
 * A channel address for a UDP host and port, with an optional attribute collection. createBase
 * opens a channel through the owner's handler policy after NAT resolution. createRequest hands a
 * PNET-tagged address to WrapperChannel when the context's config is not the owner's scheduler;
 * otherwise it tries each preferred UDP port on the routed host before falling back to the host
 * alone. The XML form stores the address under ipp along with the attributes.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class UdpAddress extends ChannelAddress {

	public final HostPort2 address;

	/**
	 * Kept through rebind; the public constructor always sets it to false.
	 */
	public final boolean secure;

	@Override
	public int getRouteCost() {
		return 0;
	}

	@Override
	protected XmlNode buildXml(final ObjectHashMap map) {
		writeXml(map);

		return new XmlNode("udp",map);
	}

	public UdpAddress(final HostPort2 address) {
		super(null);

		this.address = address;
		this.secure = false;
	}

	private UdpAddress(final HostPort2 address,final boolean secure,final MapCollection collection) {
		super(collection);

		this.address = address;
		this.secure = secure;
	}

	@Override
	public int getHeaderSize() {
		return 1;
	}

	/**
	 * Only another UdpAddress with a matching endpoint is accepted; attributes and secure are not
	 * compared.
	 */
	@Override
	public boolean accepts(final Object o) {
		boolean matches;

		if (!(o instanceof UdpAddress))
			matches = false;
		else {
			final UdpAddress other = (UdpAddress)o;

			matches = this.address.matchesEndpoint(other.address);
		}
		return matches;
	}

	/**
	 * With no PNET attribute, the owner's own address goes through NAT resolution; otherwise the
	 * attribute names a source address looked up in the config. A null result makes createRequest
	 * apply state 40027.
	 */
	private IpAddress findRoute(final ConnectionContext context) {
		final String name = (String)this.getAttribute(NodeAttribute.PNET);
		final IpAddress host;
		if (name == null) {
			final IpAddress local = context.owner.getAddress();

			host = context.owner.config.nat.resolve(local);
		}
		else
			host = (IpAddress)context.owner.config.sourceAddresses.transform(name);

		return host;
	}

	@Override
	public FramedChannel createBase(ConnectionContext context) {
		final UdpAddress self = this;

		if(context.owner.config.logEnabled)
			Log2.log((Object)("{%]rN1" + this), 15, "{%]ZSx");

		final HostPort2 resolved = context.owner.config.nat.resolve(this.address);

		// The comparison is by reference: only a resolve that returns a different object gives a
		// new UdpAddress, which has no attributes and secure set to false.
		return context.owner.policy.open(context,resolved != address ? new UdpAddress(resolved) : self);
	}

	@Override
	public ResultHandler4 createRequest(ConnectionContext context,ConnectionType type) {
		if(context.owner.config.logEnabled)
			Log2.log((Object)("{%]Z1I" + this), 15, "{%]ZSx");

		final ResultHandler4 result;

		if (context.config != context.owner.scheduler && this.getAttribute(NodeAttribute.PNET) != null)
			result = WrapperChannel.attach(context,context.parent,type,this);
		else {
			result = new ResultHandler4(context,this);

			// A null type fails the request with state 40027 before any channel is opened.
			if (type == null)
				result.applyState(40027);
			else {
				if (type.isProxied())
					Log2.log(type,"{%]XeH" + this,5,"{%]ZSx");

				final HandlerFactory factory = context.owner.policy;

				final IpAddress host = findRoute(context);

				if (host != null) {
					final int[] ports = context.owner.config.preferredUdpPorts;

					// Ports are tried in order, and the first channel still in progress is
					// returned at once. Example: with ports {5000, 5001}, where 5000 fails and
					// 5001 is in progress, the result gets host:5001.
					for (int i = 0,length = ports.length;i < length;++i) {
						final FramedChannel channel = factory.open(context,new UdpAddress(new HostPort2(host,ports[i])));

						if (channel.isInProgress()) {
							result.handleResult(channel);
							return result;
						}
					}
					// If no port gave a channel in progress, a channel to the host itself is
					// opened and handed over, whatever its state.
					result.handleResult(factory.open(context,host));
				}
				else {
					Log2.log((Object)("{%]QVq" + this + "{%]SRz" + this.getAttribute(NodeAttribute.PNET)),12,"{%]ZSx");

					result.applyState(40027);
				}
			}
		}
		return result;
	}

	@Override
	public HostPort2 getRootAddress() {
		return this.address;
	}

	@Override
	public boolean isCompatible(ConnectionContext context,ChannelAddress other) {
		// Matches the other address against the routed host combined with this address's port.
		return other instanceof UdpAddress && ((UdpAddress)other).address.matchesEndpoint(new HostPort2(this.findRoute(context),this.address.getPort()));
	}

	/**
	 * XORs the given value with a fixed constant; hashCode passes the address hash through it.
	 */
	static int scrambleKey(final int key) {
		return 0x27839d91 ^ key;
	}

	public final void writeXml(final ObjectHashMap map) {
		map.put("ipp",this.address.toString());

		collectAttributes(map);
	}

	@Override
	public ChannelAddress rebind(final Transformer2 transformer) {
		final MapCollection collection = transformer.reconcile(this);

		// Keeps this instance when the transformer returns the same collection object; otherwise
		// it copies address and secure over to the new collection.
		return collection != this.attributes ? new UdpAddress(this.address,this.secure,collection) : this;
	}

	@Override
	public int combinedFlags() {
		return 0;
	}

	@Override
	public ConfigNode getParent() {
		return null;
	}

	/**
	 * Depends only on the address's hash, not on attributes or secure.
	 */
	@Override
	public int hashCode() {
		return scrambleKey(this.address.hashCode());
	}

	@Override
	public TextAppender transform(TextAppender buffer) {
		// The text form is "UDP:" followed by the address.
		return buffer.appendOrNull("UDP:").appendObject(this.address);
	}
}
