/*
 * Holds socket settings parsed once at construction, along with a private built-in default
 * instance. The XML constructor reads logging and datagram flags, the source address, preferred
 * UDP ports and per-name source addresses. It also builds the SSL, NAT and intercom settings from
 * the same node. srcaddr is required and must not be loopback unless forceUseProxy is set.
 */
package prirono;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.util.LocatedException;
import prirono.util.StringFormat;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlAttributed;

/**
 * Socket settings read from an XML node. Attributes that are absent fall back to
 * SocketSystem.defaults().
 */
public final class SocksConfig {
	/**
	 * Source addresses keyed by the interned suffix of each "srcaddr.<name>" attribute.
	 */
	public final ObjectHashMap	sourceAddresses;
	public boolean					logEnabled;
	public boolean 					logBadClients;
	public final boolean 			sendDatagramsInOtherThread;

	public final int[] 				preferredUdpPorts;

	/**
	 * Null when the attribute is missing, which the constructor accepts only with forceUseProxy.
	 */
	final IpAddress		        srcAddress;

	public final Object				sslLoader;

	public final NatConfig          nat;

	private final IntercomConfig    intercom;
	
	SocksConfig(AbstractXmlNode set, boolean forceUseProxy) throws LocatedException 
	{
		sourceAddresses          = new ObjectHashMap();

		logEnabled 			     = XmlValues.getBooleanOr(set, "socksys.log", SocketSystem.defaults().logEnabled );

		logBadClients 			 = XmlValues.getBooleanOr(set, "socksys.logBadClients", SocketSystem.defaults().logBadClients );

		sendDatagramsInOtherThread = XmlValues.getBooleanOr(set, "socksys.sendDatagramsInOtherThread", SocketSystem.defaults().sendDatagramsInOtherThread);            

		srcAddress               = XmlValues.getAddressOr((XmlAttributed) set, "srcaddr", (IpAddress)null);

		if(!forceUseProxy)
		{
			if(srcAddress == null)
			{
				throw new LocatedException(set, "srcaddr attribute must be present when we're not using proxies");
			}

			if(srcAddress.isLoopback())
			{
				throw new LocatedException(set, "srcaddr", "srcaddr is not allowed to belong to localhost. If UDP is not needed use 255.255.255.255 instead.");
			}
		}

		// A comma-separated list such as "8247,8248". When the list has no parts, the defaults'
		// array itself is reused.
		String[] ports           = StringFormat.split(set.getAttribute("PreferredUdpPorts", ""), ',', false);

		if(ports.length != 0)
		{
			preferredUdpPorts = new int[ports.length];

			try
			{
				for(int i = 0; i < ports.length; i++)
				{
					preferredUdpPorts[i]    = XmlValues.parseInt(ports[i]);
				}
			}
			catch(LocatedException ex)
			{
				// A bad number is rethrown pointing at the PreferredUdpPorts attribute, keeping
				// the parser's message.
				throw new LocatedException(set, "PreferredUdpPorts", ex.getMessage());
			}
		}
		else
		{
			preferredUdpPorts            = SocketSystem.defaults().preferredUdpPorts;
		}

		sslLoader 		   = new SslContextLoader(set);

		this.nat            = new NatConfig(set);

		this.intercom      = new IntercomConfig(set);

		BidirectionalIterator it = set.attributeIterator();

		while(it.hasNext())
		{
			String key    = (String) it.next();

			if(key.startsWith("srcaddr."))
			{
				this.sourceAddresses.put(key.substring("srcaddr.".length()).intern(), XmlValues.getAddress(set, key));
			}
		}
	}

	/**
	 * Built-in defaults: logging off, bad clients logged, UDP port 8247 and the IPv4 loopback as
	 * the source address.
	 */
	private SocksConfig()
	{
		this.sourceAddresses = new ObjectHashMap();

		this.logEnabled = false;

		this.logBadClients = true;

		this.sendDatagramsInOtherThread = false;

		this.preferredUdpPorts = new int[] { 8247 };

		this.srcAddress = IpAddress.LOOPBACK_V4;

		this.sslLoader = null;

		this.nat = new NatConfig();

		this.intercom = new IntercomConfig();
	}

	static IntercomConfig getIntercom(SocksConfig config) {
		return config.intercom;
	}

	SocksConfig(SocksConfig other) {
		this();
	}
}
