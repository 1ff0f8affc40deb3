package prirono;

import prirono.util.ByteReader;
import prirono.util.EndOfInputException;

public final class DataStreamTask
	extends StreamTask
{
	private final Runnable readTask = new TunnelReplyReadTask(this);
	final HttpTunnelChannel owner;
	private byte[] data;
	private boolean sendFin;
	DigestSessionHandler sink;
	
	@Override
	protected void begin()
	{
		// Raw mode sends the fin request and ignores data; otherwise the buffered bytes are sent.
		HttpRequestHeader request = sendFin?HttpTunnelChannel.finRequestOf(owner):HttpTunnelChannel.dataRequestOf(owner,data);

		Log2.log("{%]Z1I"+this+"{%]dTz"+request.getBodyLength(),15,"{%]Rt/");
		
		sink = HttpTunnelChannel.endpointOf(owner).openConnection(timer.getConnectionContext(),owner.connector,request);
		// The opened connection is kept in sink.
		attach(sink);
		sink.submit(readTask);
	}
	
	public DataStreamTask(HttpTunnelChannel owner, ByteReader bs, int length, boolean sendFin)
		throws EndOfInputException
	{
		super(owner.getScheduler());
		this.owner = owner;
		// The bytes are read here, advancing bs; data stays null when length is 0 or less.
		if (length>0) data=bs.readBytes(length);
		this.sendFin=sendFin;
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

	static HttpTunnelChannel getOwner(DataStreamTask task)
	{
		return task.owner;
	}

	/**
	 * Ends the task with the state of the given result.
	 */
	static boolean tryHandle(DataStreamTask task, StateReader result)
	{
		return task.adopt(result);
	}

	static boolean checkCode(DataStreamTask task, int code)
	{
		return task.applyState(code);
	}
	
	
}
