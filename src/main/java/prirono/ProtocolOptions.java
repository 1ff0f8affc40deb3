/*
 * Contract for a proxy protocol option entry, plus shared constants: option names and a
 * MapFactory-backed value source.
 */
package prirono;

import prirono.util.xml.AbstractXmlNode;

public interface ProtocolOptions
{
	String[] names = { "HTTP10PORT80", "HTTP10PORT443", "HTTP10PORTX", "HTTP11PORT80", "HTTP11PORT443", "HTTP11PORTX", "CONNECT443", "CONNECTX", "TCP80", "TCP443", "TCPX", "UDP554", "UDP5060", "UDP6970", "UDPX", "NODELAY", "AUTHENTIFY" };
	ValueSource factory = new MapFactory();
	
	boolean isEnabled();
	
	boolean hasOptionFlag(int p0);
	
	HostPort2 getRequest();
	
	int getFlags();
	
	AbstractXmlNode getXmlNode();
}
