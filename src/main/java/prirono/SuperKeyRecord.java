/*
 * Key record read from an XML node: a required superid attribute, the "public" key parsed by
 * OctoSakeKeyExchange, and an address set from IntercomConfig.readBind.
 */
package prirono;

import java.math.BigInteger;

import prirono.util.LocatedException;
import prirono.util.xml.AbstractXmlNode;

public final class SuperKeyRecord
{
	final String superId;
	final BigInteger publicKey;
	final AddressSet certificate;
	
	SuperKeyRecord(final AbstractXmlNode node) throws LocatedException {
		super();
		this.superId = node.requireAttribute("superid");
		this.publicKey = OctoSakeKeyExchange.parseKeyNode(node, "public");
		this.certificate = IntercomConfig.readBind(node);
	}
}
