/*
 * Numbers outgoing pings with ids from a ReceiveWindow spanning 256 and matches returning pongs
 * against it. Ids travel in a single byte.
 */
package prirono;

import prirono.util.MathUtil;

public final class PingSequence 
{
	private ReceiveWindow window;
	
	private long pendingId = -1;

	/**
	 * Reuses an allocated id until assignPingId consumes it. Otherwise it allocates the window's
	 * upper value, unless the span is at least 150 in mode 2 or at least 200 in mode 1, in which
	 * case it returns -1.
	 */
	long nextPingId(int mode)
	{
		long id = -1;
		
		if(pendingId != -1)
		{
			id = pendingId;
		}
		else
		{
			int spread = (int) window.getWindowSpan();
			
			if( ! (spread >= 150 && mode == 2) && ! (spread >= 200 && mode == 1))
			{
				pendingId = window.getUpper();
				
				window.setUpper(pendingId + 1);
				
				id = pendingId;
			}
		}
		
		return id;
	}	
	
	int lookup(DataPacket p)
	{
		// The pong byte is read unsigned before the window checks it.
		return window.receive(MathUtil.unsignedByte(p.pong), false);
	}
	
	void reset()
	{
		window.skipToMaxReceived();
	}
	
	void assignPingId(DataPacket p)
	{
		// Writes the low byte of the last allocated id, so with upper at 301, id 300 goes out as
		// 44.
		p.ping = (byte)((window.getUpper() - 1) & 255);
		
		pendingId = -1;
	}
	
	/**
	 * The highest ping id the peer has answered so far.
	 */
	long getHighestAcked()
	{
		return window.getMaxReceived();
	}
	
	long getCapacity()
	{
		return window.getLower();
	}
	
	long getCount()
	{
		return window.getUpper();
	}

	PingSequence(ConnectionOptions timer)
	{
		window = new ReceiveWindow(4, 0L, 256L, false, false, " Ping:", timer);
	}

	String describe()
	{
		return window.describe();
	}

	long availablePings()
	{
		// Limited by the window's outstanding count and by one less than its lower bound.
		return Math.min(window.minOutstanding(), getCapacity() - 1);
	}
}
