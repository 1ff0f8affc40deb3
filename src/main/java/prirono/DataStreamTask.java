package prirono;

import prirono.util.ByteReader;
import prirono.util.EndOfInputException;

public final class DataStreamTask
	extends SequentialTaskRunner
{
	private final Runnable readTask = new StartTask4(this);
	final HttpTunnelChannel owner;
	private byte[] data;
	private boolean rawMode;
	DigestSessionHandler sink;
	
	@Override
	protected void begin()
	{
		// Raw mode sends the fin request and ignores data; otherwise the buffered bytes are sent.
		HttpRequestHeader request = rawMode?HttpTunnelChannel.finRequestOf(owner):HttpTunnelChannel.dataRequestOf(owner,data);

		Log2.log("{%]Z1I"+this+"{%]dTz"+request.getBodyLength(),15,"{%]Rt/");
		
		sink = HttpTunnelChannel.endpointOf(owner).openConnection(getContext(),owner.connector,request);
		// The opened connection is kept in sink.
		attach(sink,readTask,stateOf(sink));
	}
	
	public DataStreamTask(HttpTunnelChannel owner, ByteReader bs, int length, boolean rawMode)
		throws EndOfInputException
	{
		super(owner.getScheduler());
		this.owner = owner;
		// The bytes are read here, advancing bs; data stays null when length is 0 or less.
		if (length>0) data=bs.readBytes(length);
		this.rawMode=rawMode;
	}

	/**
	 * Runs the task once this one is finished.
	 */
	void setCompletion(Runnable task)
	{
		submit(task);
	}

	void addListener(Runnable listener)
	{
		submit(listener);
	}
	
	
}
