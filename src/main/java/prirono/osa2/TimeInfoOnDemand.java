/*
 * Holds the time values of an on-demand stream, each read from an XML node with
 * XmlValues.getLongOr and -1 as the fallback.
 */
package prirono.osa2;

import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;

/** Container class to hold the parsed Time Info of an OnDemand Stream*/
public final class TimeInfoOnDemand extends TimeInfo{
	
	public final long startTime;
	public final long endTime;
	public final long promilleOffset;
	public final long skippedBytes;
	
	public final long mediaIndex;
	public final long mediaSize;
	public final long fileSize;
	public final long byteOffset;
	public final long headerSize;
	public final long writtenBytes;	

	
	protected TimeInfoOnDemand(final long clock,final AbstractXmlNode node){
		// live is fixed to false, and the current time is read from "currenttime", where the live
		// variant reads "current".
		super(false,clock, XmlValues.getLongOr(node,"currenttime",-1L));
		this.startTime=XmlValues.getLongOr(node,"starttime",-1L);
		this.endTime=XmlValues.getLongOr(node,"endtime",-1L);
		// promilleOffset is read from the short name "pm".
		this.promilleOffset=XmlValues.getLongOr(node,"pm",-1L);
		this.skippedBytes = XmlValues.getLongOr(node,"skippedbytes",-1L);
		this.mediaIndex = XmlValues.getLongOr(node,"mediaindex",-1L);
		this.mediaSize = XmlValues.getLongOr(node,"mediasize",-1L);
		this.fileSize = XmlValues.getLongOr(node,"filesize",-1L);
		this.byteOffset = XmlValues.getLongOr(node,"byteoffset",-1L);
		this.headerSize = XmlValues.getLongOr(node,"headersize",-1L);
		this.writtenBytes = XmlValues.getLongOr(node,"writtenbytes",-1L);	
	}
		
}
