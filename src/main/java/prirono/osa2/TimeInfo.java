package prirono.osa2;

import prirono.util.DateOnly;

/** Container class to hold basic information about a retrieved Time Info */
public class TimeInfo
{	
	public final boolean live;

	public final long clock;

	public final long currentTime;


	/**
	 * toString shows only the live flag and the clock.
	 */
	protected TimeInfo(boolean live,long clock,long currentTime)
	{	this.live=live;
		this.clock=clock;
		this.currentTime=currentTime;  
	}	

	@Override
	public final String toString()
	{	return "TimeInfo: "
				   +(live?"Live":"Ond")
		+ ", clock: "+new DateOnly(clock);
	}

}
