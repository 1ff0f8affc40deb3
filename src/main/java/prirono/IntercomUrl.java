package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.util.LocatedException;
import prirono.util.xml.XmlNode;

public final class IntercomUrl extends StreamPacket {
	@Override
	public void writeXml(final ConfigNode parent, final XmlNode node) {
		// The compact intercom attribute is used only when the parent accepts this and this
		// accepts its base.
		final boolean sameProtocol = parent.accepts(this) && this.accepts(this.basePacket);
		if (sameProtocol) {
			this.collectAttributes(node.getAttributes2());
			node.setAttribute("intercom", peerName());
			return;
		}
		super.writeXml(parent, node);
	}

	@Override
	public String describe() {
		return "intercom2://" + peerName();
	}

	public IntercomUrl(final HostPort hostPort) {
		this(new IntercomAddress(hostPort));
	}

	public IntercomUrl(final IntercomAddress address) {
		super(address);
	}

	/**
	 * A bare peer string defaults to port 80.
	 */
	public IntercomUrl(String peer) throws LocatedException {
		this(new HostPort(80, peer));
	}

	private String peerName() {
		final IntercomAddress address = (IntercomAddress) this.basePacket;
		// Port 80 with no colon in the host prints as the bare host; a colon forces the full
		// address form.
		if (address.port == 80 && address.host.indexOf(':') < 0) {
			return address.host;
		}
		return address.toAddressString();
	}

	private IntercomUrl(final StreamFactory2 packet, final MapCollection collection) {
		super(packet, collection);
	}

	public IntercomUrl withContext(final Transformer2 transformer) {
		final StreamFactory2 packet = transformer.applyToPr(this.basePacket);
		final MapCollection attrs = transformer.reconcile(this);
		// Returns this when the transformer changed nothing, so an unchanged URL keeps its
		// identity.
		if (packet != this.basePacket || attrs != this.attributes) {
			return new IntercomUrl(packet, attrs);
		}
		return this;
	}

	@Override
	public XmlNode buildXml(final ObjectHashMap attrs) {
		attrs.put("peer", peerName());
		attrs.put("mode", "stream");
		return new XmlNode("intercom", attrs);
	}

	@Override
	public StreamPacket rebindTo(final Transformer2 transformer) {
		return withContext(transformer);
	}
}
