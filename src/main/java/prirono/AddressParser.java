package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.RingDeque;
import prirono.util.LocatedException;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;

/**
 * Reads the address lists of the configuration, the reverse of AddressSet.toXml: every child of
 * the list element is one address ("tcp", "udp", "intercom", "http"), a "serveraddrs" child labels
 * the addresses inside it with its id, and "alternatives" only groups. Attributes of an address
 * element that name a NodeAttribute are set on the address when the mask lets them in.
 */
public final class AddressParser {

	/**
	 * A policy under which intercom addresses are marked direct (see IntercomAddress.withContext).
	 */
	public static final Transformer2 DIRECT = new NoopPolicy(true);

	/**
	 * Attributes of both sides and every section, with flag 0x80: a property that does not apply
	 * to its address is an error.
	 */
	private static final int ALL_ATTRIBUTES = 0x80 | NodeAttribute.CONFIG | NodeAttribute.RESTRICTED
			| NodeAttribute.PUBLIC | NodeAttribute.CLIENT_SIDE | NodeAttribute.SERVER_SIDE;

	private final int mask;

	private AddressParser(int mask) {
		this.mask = mask;
	}

	public static boolean forcesDirect(Transformer2 policy) {
		return policy == DIRECT;
	}

	/**
	 * The addresses listed under root, with every kind of attribute allowed.
	 */
	public static AddressSet parseRoot(AbstractXmlNode root) throws LocatedException {
		return new AddressParser(ALL_ATTRIBUTES).parseChildren(root);
	}

	/**
	 * The addresses listed under node, reading only the attributes whose side and section bits are
	 * in mask. An address that cannot be read is logged and left out.
	 */
	public static AddressSet parse(AbstractXmlNode node, int mask) {
		final AddressParser parser = new AddressParser(mask);
		final RingDeque result = new RingDeque();
		for (final CollectionCursor i = node.childIterator(); i.hasNext();) {
			final AbstractXmlNode child = (AbstractXmlNode) i.next();
			try {
				parser.addElement(result, child);
			} catch (LocatedException e) {
				Log2.log((Object) ("Skipping address " + child + ": " + e.getMessage()), 5, "{%]ZSx");
			}
		}
		return toSet(result);
	}

	private AddressSet parseChildren(AbstractXmlNode node) throws LocatedException {
		final RingDeque result = new RingDeque();
		for (final CollectionCursor i = node.childIterator(); i.hasNext();)
			addElement(result, (AbstractXmlNode) i.next());
		return toSet(result);
	}

	private static AddressSet toSet(RingDeque nodes) {
		final ConfigNode[] elements = new ConfigNode[nodes.size()];
		nodes.copyKeys(elements);
		return AddressSet.of(elements);
	}

	private void addElement(RingDeque out, AbstractXmlNode element) throws LocatedException {
		final String name = element.getName();
		if (name.equals("alternatives")) {
			out.appendArray(parseChildren(element).getElements());
		} else if (name.equals("serveraddrs")) {
			// The id is each address's label, as AddressSet.close groups them.
			final Transformer2 label = new KeyValueAttribute(element.requireAttribute("id"), NodeAttribute.SERVER_ID);
			final ConfigNode[] inner = parseChildren(element).getElements();
			for (int i = 0; i < inner.length; i++)
				out.addLast(label.applyToNode(inner[i]));
		} else if (name.equals("tcp") || name.equals("udp")) {
			// Either ipp="ip:port", or ip and a port list such as "80,81".
			if (element.hasAttribute("ipp")) {
				out.addLast(withAttributes(endpoint(name, XmlValues.getOctoipp(element, "ipp"), element), element));
			} else {
				final String ip = element.requireAttribute("ip");
				final String[] ports = element.requireAttribute("port").split(",");
				for (int i = 0; i < ports.length; i++)
					out.addLast(withAttributes(endpoint(name, new HostPort2(ip + ":" + ports[i].trim()), element), element));
			}
		} else if (name.equals("intercom")) {
			out.addLast(withAttributes(new IntercomAddress(element.requireAttribute("peer")), element));
		} else if (name.equals("http")) {
			out.addLast(withAttributes(new HttpEndpoint(XmlValues.getOctoipp(element, "ipp"),
					element.getAttribute("root", null), element.getAttribute("host", null),
					nodelayMode(element)), element));
		} else {
			throw new LocatedException(element, "Unknown address type " + name);
		}
	}

	private static ConfigNode endpoint(String name, HostPort2 address, AbstractXmlNode element) {
		if (name.equals("udp"))
			return new UdpAddress(address);
		return new TcpEndpoint(address, element.getAttribute("reuseAddr", "false").equals("true"));
	}

	/**
	 * Modes read, write and both are 16, 32 and 48, as HttpEndpoint writes them; none is 0.
	 */
	private static int nodelayMode(AbstractXmlNode element) throws LocatedException {
		final String mode = element.getAttribute("nodelay", null);
		if (mode == null)
			return 0;
		if (mode.equals("read"))
			return 16;
		if (mode.equals("write"))
			return 32;
		if (mode.equals("both"))
			return 48;
		throw new LocatedException(element, "nodelay", "Bad nodelay " + mode);
	}

	/**
	 * Sets the attributes named on the element whose side and section are both in the mask.
	 */
	private ConfigNode withAttributes(ConfigNode node, AbstractXmlNode element) throws LocatedException {
		final NodeAttribute[] types = NodeAttribute.values();
		for (int i = 0; i < types.length; i++) {
			final NodeAttribute type = types[i];
			final int flags = type.flags & this.mask;
			if (!element.hasAttribute(type.name)
					|| (flags & (NodeAttribute.CLIENT_SIDE | NodeAttribute.SERVER_SIDE)) == 0
					|| (flags & NodeAttribute.SECTION_MASK) == 0)
				continue;
			if (!type.appliesTo(node)) {
				if ((flags & 0x80) != 0)
					throw new LocatedException(element, type.name, "This property does not apply to " + node);
				continue;
			}
			node = new KeyValueAttribute(type.parse(element), type).applyToNode(node);
		}
		return node;
	}
}
