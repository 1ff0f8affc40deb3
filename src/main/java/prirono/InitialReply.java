package prirono;

import prirono.util.xml.AbstractXmlNode;

public final class InitialReply {
	/**
	 * Always null.
	 */
	public final Entry extra = null;

	public static AbstractXmlNode parseReply(
			AddressProvider msg) {
		// looks the reply up, but has no XML to return
		fromMessage(msg);
		return null;
	}

	public static InitialReply fromMessage(
			AddressProvider options) {
		// Throws ClassCastException if the property holds anything but an InitialReply.
		return (InitialReply) options.getProperty("InitialHttpReply");
	}
}
