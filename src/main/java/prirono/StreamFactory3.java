/*
 * Factory that creates a ProtocolListener2 stream and exposes its XML configuration.
 */
package prirono;

import prirono.util.xml.AbstractXmlNode;

public interface StreamFactory3
{
	ProtocolListener2 createStream(Program p0, MarkerInterface p1);
	
	AbstractXmlNode getConfig();
}
