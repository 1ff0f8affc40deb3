/*
 * Base for channels that pass outgoing writes to a current ValueValidator source, or hold them in
 * a PacketQueue until a source can take them. tryWrite goes straight to the source only when a
 * source is set and nothing is queued; otherwise it enqueues. Setting or clearing the source calls
 * retryPending, which drains the queue into this channel and, once the drain reports done, drops
 * the queue and calls onReady. The inbound and outbound stream factories are fixed at
 * construction. While isConnected is true, source changes are ignored and tryWrite returns false.
 */
package prirono;

import prirono.util.ByteSink;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

public abstract class ChannelBase extends SequentialTaskRunner implements ConnectionListener3, Provider{
	protected ValueValidator currentSource;
	private PacketQueue pending;
	protected StreamFactory2 primary;
	protected StreamFactory2 secondary;

	protected ChannelBase(Program schedule, StreamFactory2 primaryFactory, StreamFactory2 secondFactory)
	{
		super(schedule);
		this.primary = primaryFactory;
		this.secondary = secondFactory;
	}

	@Override
	public final void setSource(ValueValidator validator)
	{
		// A null validator is only logged; the current source stays as it was.
		if (validator == null)
		{
			Log2.log((Object) new StringBuilder().append("{%]52c").append(this).toString(), 5, "{%]ZSx");
		} else if ((validator != this.currentSource) && (!isConnected())) {
			// Replacing a different, non-equal source is logged but still goes ahead.
			if ((this.currentSource != null) && (!this.currentSource.equals(validator))) {
				Log2.log((Object) new StringBuilder().append("{%]plK").append(this.currentSource).append("{%]OvC").append(validator).append("{%]tVz").append(this).toString(), 5, "{%]ZSx");
			}

			this.currentSource = validator;
			retryPending();
		}
	}

	protected void retryPending()
	{
		// Draining needs a source. When drain returns true the queue is dropped and onReady runs;
		// on false the queue is kept for a later retry. A LocatedException moves the channel to
		// state 40025 with its message.
		if ((this.currentSource != null) && (hasPending())) {
			try {
				if (this.pending.drain(this)) {
					this.pending = null;
					onReady();
				}
			} catch (LocatedException exception) {
				applyStateValue(40025, exception.getMessage());
			}
		}
	}

	protected final boolean tryWrite(ByteSink sink, boolean priority, RingBuffer queue) {
		boolean done = false;

		// When connected, nothing is written and the result stays false.
		if (!isConnected()) {
			// queue while no source is set or earlier writes are still pending
			if ((this.currentSource == null) || (this.pending != null)) {
				// Sending straight to the source while items are queued would let this write
				// overtake them, so it joins the queue instead.
				done = pendingQueue().enqueue(sink, priority, queue);
			} else {
				try {
					done = this.currentSource.validate(sink, priority, queue);
				} catch (LocatedException exception) {
					// A failing validate is logged and moves the channel to state 40025; the
					// result stays false.
					Log2.log(exception, new StringBuilder().append(this).append("{%]fh5").toString(), 10, "{%]ZSx");
					applyStateValue(40025, exception.getMessage());
				}
			}
		}
		return done;
	}

	@Override
	protected void onStart()
	{
		// Starting again discards any queued writes and the source.
		this.pending = null;
		this.currentSource = null;
	}

	protected final PacketQueue pendingQueue()
	{
		// Created lazily; whether it is non-null is what hasPending and tryWrite test.
		if (this.pending == null) {
			this.pending = new PacketQueue();
		}
		return this.pending;
	}

	public final StreamFactory2 getOutbound()
	{
		return this.secondary;
	}

	@Override
	public final void clearSource(ValueValidator validator)
	{
		if ((this.currentSource != null) && (!isConnected())) {
			// A null argument clears whatever source is set. A different validator does not match
			// the current source, so the request is only logged.
			if ((validator == null) || (validator == this.currentSource)) {
				this.currentSource = null;
				retryPending();
			}
			else {
				Log2.log((Object) new StringBuilder().append("{%]+Jw").append(validator).append("{%]GGu").append(this).append("{%]DiS").append(this.currentSource).toString(), 5, "{%]ZSx");
			}
		}
	}

	/**
	 * Hook run after the queued writes have drained; empty by default.
	 */
	protected void onReady()
	{
	}

	@Override
	public final ValueValidator getFactory()
	{
		return this.currentSource;
	}

	protected final boolean hasPending()
	{
		return this.pending != null;
	}

	public final StreamFactory2 getInbound()
	{
		return this.primary;
	}
}
