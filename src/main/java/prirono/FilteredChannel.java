package prirono;

import prirono.util.RingBuffer;

/**
 * Route channel that closes every incoming connection whose remote and local addresses fail the
 * filter.
 */
public final class FilteredChannel
	extends RouteChannel
{
	//support methods
	
	private final PairComparator filter;
	
	@Override
	public void accept(RingBuffer bs,ChannelHandler connection)
	{
		//Check against filter.
		if (filter!=null && !filter.compare(connection.getRemote().getRootAddress(), connection.getLocal().getRootAddress()))
		{
			// A rejected connection is logged and closed, and never reaches super.accept.
			Log2.log(
					"{%]lyF"
					+connection
					+"{%]zAQ"
			,15,"{%]ZSx");
			connection.close();
			return;
		}
		
		super.accept(bs,connection);
	}
	
	public static Listener2 wrap(ConfigNode node, Listener2 con)
	{
		// A closed listener, or one whose node has no filter attribute, is returned unwrapped.
		if (!con.isInProgress())
			return con;

		PairComparator filter = (PairComparator)node.getAttribute(NodeAttribute.FILTER);
		
		if (filter!=null)
			return new FilteredChannel(con,filter);

		return con;
	}
	
	//construction and destruction
	public FilteredChannel(Listener2 underlying, PairComparator filter)
	{
		super(underlying.getScheduler().getConnectionContext(),underlying.getState());
		this.filter = filter;
		// Routes the events of the underlying listener here, so every connection passes the filter
		// first.
		underlying.setHandler(this);
		attach(underlying,"unfiltered",true);
	}

	
}
