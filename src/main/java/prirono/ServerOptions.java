/*
 * Holds per-service options as 17 boolean flags, an ipp address, an info XML node and a UDP
 * payload size. The XML constructor clamps udpPayload into 0 to 1464. It takes ipp only for
 * cluster services, falling back to ALTERNATE_ADDRESS, and sets one flag for each comma-separated
 * token in trueValues, looked up in the table from MessageLengthException.getTable. The second
 * constructor sets flag 0 and stores the UDP and slow-setup choices in flags 16 and 15.
 */
package prirono;

import prirono.util.xml.AbstractXmlNode;

/**
 * Options read from a service element: the flags, the ipp address and the UDP payload size.
 */
public final class ServerOptions implements ProtocolOptions {

	ServerOptions(AbstractXmlNode service, boolean clusterService) throws prirono.util.LocatedException {
		flags = new boolean[17];
		if (service == null) {
			info = null;
			udpPayload = 0;
			ipp = clusterService ? HostPort2.ALTERNATE_ADDRESS : null;
		} else {
			// Example: 2000 becomes 1464 and -5 becomes 0.
			udpPayload = Math.min(1464, Math.max(0, prirono.util.XmlValues.getInt(service, "udpPayload", 0)));
			if (clusterService) {
				if (service.hasAttribute("ipp"))
					ipp = new HostPort2(service.requireAttribute("ipp"));
				else {
					ipp = HostPort2.ALTERNATE_ADDRESS;
				}
			} else
				ipp = null;
			prirono.collections.util.ObjectHashMap names =
				(prirono.collections.util.ObjectHashMap)MessageLengthException.getTable();
			final String flagTokens = service.requireAttribute("trueValues");
			final String[] flags = prirono.util.StringFormat.split(flagTokens, ',', false);
			info = service.findChild("info", (AbstractXmlNode) null);
			for (int n = 0; n < flags.length; ++n) {
				final String flagValue = flags[n];
				// Each found token is removed from the table, so a token repeated in one
				// trueValues list is reported as unrecognized.
				final Integer flagCode = (Integer) names.remove(flagValue);
				if (flagCode == null) {
					throw new prirono.util.LocatedException(service, "Unrecognized token: " + flagValue);
				}
				this.flags[flagCode.intValue()] = true;
			}
		}
	}

	@Override
	public boolean isEnabled() {
		boolean answer = false;
		// Only flags 0 to 14 count here, so the UDP flag or the slow-setup flag on its own leaves
		// the service disabled.
		for (int i = 0; i < 15; ++i)
			if (flags[i]) {
				answer = true;
				break;
			}
		return answer;
	}

	ServerOptions(AbstractXmlNode node, HostPort2 request, boolean isUDP, boolean slowSetup) {
		flags = new boolean[17];
		ipp = request;
		info = node;
		udpPayload = 0;
		flags[0] = true;
		flags[16] = isUDP;
		flags[15] = slowSetup;
	}

	@Override
	public boolean hasOptionFlag(int index) {
		// The index is used directly and must be 0 to 16.
		return flags[index];
	}

	/**
	 * Returns the configured ipp address, or null.
	 */
	@Override
	public HostPort2 getRequest() {
		return ipp;
	}

	@Override
	public int getFlags() {
		return udpPayload;
	}

	@Override
	public AbstractXmlNode getXmlNode() {
		return info;
	}

	public static final ServerOptions DEFAULT = new ServerOptions();

	private ServerOptions() {
		this.flags = new boolean[17];
		this.ipp = null;
		this.info = null;
		this.udpPayload = 0;
	}

	private final boolean[] flags;
	private final HostPort2 ipp;
	private final AbstractXmlNode info;
	private final int udpPayload;
}
