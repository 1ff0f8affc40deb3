package prirono;

import java.math.BigInteger;

import prirono.util.xml.AbstractXmlNode;

/**
 * Configuration read from the "intercom2" element: local name, private key, bind addresses and
 * peers.
 */
public final class IntercomConfig {

	/**
	 * Without an intercom2 child the local name is read with default "-", the key is zero, and
	 * there are no bind addresses and no peers.
	 */
	public IntercomConfig(AbstractXmlNode node) throws prirono.util.LocatedException {
		final AbstractXmlNode definition = node.getOptionalChild("intercom2", null);
		if (definition == null) {
			localName = ServerRoles.getSuperIdOr(node, "-");
			privateKey = BigInteger.ZERO;
			bind = AddressSet.EMPTY;
		} else {
			localName = ServerRoles.getSuperId(node);
			privateKey = OctoSakeKeyExchange.parseSecretKeyNode(definition, "private");
			final AbstractXmlNode bind = definition.getOptionalChild("bind", null);
			if (bind == null)
				this.bind = AddressSet.EMPTY;
			else
				this.bind = parseBind(bind);
			for (final prirono.collections.util.CollectionCursor i = definition.childIterator(); i
				.hasNext();) {
				final AbstractXmlNode child = (AbstractXmlNode)i.next();
				if (child.getName() == "peer") {
					final SuperKeyRecord descriptor = new SuperKeyRecord(child);
					// A peer with the local name's id is skipped, so peers never holds ourselves.
					// A second peer with the same id throws LocatedException.
					if (descriptor.superId.equals(localName)) {
						// an entry for ourselves is ignored
					} else if (this.peers.containsKey(descriptor.superId)) {
						throw new prirono.util.LocatedException(child, descriptor.superId
							+ " defined twice");
					} else {
						this.peers.put(descriptor.superId, descriptor);
					}
				}
			}
		}
	}

	/**
	 * Addresses are resolved with the default factory, and each must pass requirePacketAddresses
	 * before the set is returned.
	 */
	private static AddressSet parseBind(AbstractXmlNode bind) throws prirono.util.LocatedException {
		AddressSet answer = AddressParser.parseRoot(bind)
			.resolveWith(StreamFactory2.defaultFactory);
		answer.requirePacketAddresses();
		return answer;
	}

	/**
	 * Removes and returns the peer with the given id, or null.
	 */
	SuperKeyRecord takePeer(String superId) {
		return (SuperKeyRecord)this.peers.remove(superId);
	}

	final String localName;

	final BigInteger privateKey;

	/**
	 * Parses a bind node supplied by the caller in the same way as the intercom2 bind child.
	 */
	static AddressSet readBind(AbstractXmlNode bindNode) throws prirono.util.LocatedException {
		return parseBind(bindNode);
	}

	/**
	 * Creates the address of this node with port 88888.
	 */
	IntercomAddress createListener() {
		return new IntercomAddress(localName, 88888);
	}

	/**
	 * Addresses on which to listen.
	 */
	public final AddressSet bind;


	/**
	 * Creates a configuration with local name "-", no key and no bind addresses.
	 */
	public IntercomConfig() {
		this.localName = "-";
		this.privateKey = BigInteger.ZERO;
		this.bind = AddressSet.EMPTY;
	}

	/**
	 * Known peers by id.
	 */
	final prirono.collections.util.ObjectHashMap peers = new prirono.collections.util.ObjectHashMap();
}
