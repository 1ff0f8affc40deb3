package prirono.osa2;

import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;

/** Container class to hold the parsed Time Info of a Live Stream */
public final class TimeInfoLive extends TimeInfo
{	
	public final long lastFrame;
	
	public final long maxLive;

	/**
	 * Attributes missing from the node become -1; "current" supplies currentTime.
	 */
	protected TimeInfoLive(final long clock,final AbstractXmlNode node)
	{	super(true,clock, XmlValues.getLongOr(node,"current",-1L));
		
		this.lastFrame = XmlValues.getLongOr(node,"lastframe",-1L);
		this.maxLive = XmlValues.getLongOr(node,"maxlive",-1L);
	}
}
