/*
 * Reads a channel into a ChunkBuffer whose behaviour is set by the parity, framed, maxGroups and
 * raw flags. When the session starts, a StreamReader is installed as the channel's read handler
 * and a first read is submitted. Static accessors give package helpers such as the reader access
 * to the buffer, core, state, flag, source and callback. The shorter constructors default to
 * 4*1024*1024 groups, raw off and no callback.
 */
package prirono;

import prirono.util.RingBuffer;
import prirono.util.Runnables;

public final class StreamSession extends SequentialTaskRunner
{
	private final RingBuffer buffer = new RingBuffer();
	private final Stoppable sourceListener = new StreamReader(this);
	private final ChannelHandler source;
	private final ChunkBuffer core;
	private final boolean flagged;
	private final IntListener callback;

	@Override
	protected void onStart()
	{
		// The read handler is installed before the submitted runnable runs, so the first read
		// already goes through the listener.
		source.setReadHandler(sourceListener);
		submit(Runnables.toRunnable(this.source, this.sourceListener));
	}
	public StreamSession(ChannelHandler source, boolean parity, boolean framed, boolean client, int maxGroups, boolean raw, IntListener callback)
	{
		super(source.getScheduler());
		this.source = source;
		this.core = new ChunkBuffer(parity, framed, maxGroups, raw);
		flagged = client;
		this.callback = callback;
		// The source is attached when the session is built, before onStart runs.
		attach(source);
	}
	public StreamSession(ChannelHandler source, boolean parity, boolean framed, boolean client)
	{
		this(source, parity, framed, client, 4 * 1024 * 1024, false, null);
	}
	public StreamSession(ChannelHandler source, boolean parity, boolean framed, boolean client, int maxGroups, IntListener callback)
	{
		this(source, parity, framed, client, maxGroups, false, callback);
	}
	static RingBuffer bufferOf(StreamSession p)
	{
		return p.buffer;
	}

	static ChunkBuffer coreOf(StreamSession p)
	{
		return p.core;
	}

	public HttpResponse getStats()
	{
		return this.core.getResult();
	}

	public boolean isReady7()
	{
		return this.core.hasDecoder();
	}

	static boolean applyStateOf(StreamSession p, int code)
	{
		return p.applyState(code);
	}

	static boolean isFlaggedOf(StreamSession p)
	{
		return p.flagged;
	}

	static ChannelHandler sourceOf(StreamSession p)
	{
		return p.source;
	}

	static IntListener callbackOf(StreamSession p)
	{
		return p.callback;
	}
}
