package prirono;

import prirono.collections.util.RingDeque;
import prirono.util.ByteReader;
import prirono.util.Listener;
import prirono.util.RingBuffer;

/**
 * Base class that manages a queue of ByteSource objects that are waiting to
 * start a new connection.
 */
public abstract class TaskQueueBase extends ChannelBase
	implements
	PeerHandler
{
	//support methods
	
	protected final Runnable drainTask;
	
	/**
	 * True while a drain is posted or running, so that addListener posts drainTask at most once
	 * for a non-empty queue.
	 */
	private boolean running;

	
	/**
	 * Queues the source, and starts draining the queue if it was empty.
	 * @param context the connection source
	 */
	@Override
	public final void addListener(ByteSource context)
	{
		if (!this.isActive())
			return;
		
		// The source is always queued while open, even when it cannot be started yet.
		queue3.addLast(context);

		// Only the change from empty to one entry starts a drain; later entries are picked up by
		// the drain loop.
		if (queue3.size() == 1 && (!running))
		{
			if (this.isRunning())
			{
				// Set before posting, so adds that arrive before drainTask runs do not post it
				// again.
				running = true;
				timer.submit(drainTask);
			}
			else
			{
				onIdle();
			}
		}
	}

	@Override
	public final void removeListener(ByteSource context)
	{
		queue3.removeKey(context);
	}

	@Override
	public boolean attachTo(Program executor, SessionListener executionCallback)
	{
		// Only a PeerHandler can be moved; any other subclass fails with code 40025 and returns
		// false.
		if (!(this instanceof PeerHandler))
		{
			Log2.log(this.getClass()+"{%]+MN", 5 ,"{%]ZSx");
			applyState(40025);
			return false;
		}
		
		return ManagedComponent.moveTo((PeerHandler)this, executor,executionCallback);
	}
	
	/**
	 * Starts the queued sources while this is running; calls onIdle once it is not.
	 */
	protected final void drain()
	{
		// While the loop runs, running is true, so the addListener call below never posts another
		// drain; the value held on entry is put back on exit.
		boolean wasRunning = running;
		running = true;
		
		while (isActive() && !queue3.isEmpty())
		{
			if (!isRunning())
			{
				// Once this stops running, the remaining sources stay queued and onIdle is called.
				running = wasRunning;
				onIdle();
				return;
			}
			
			// A source without a buffer is dropped from the queue and skipped.
			ByteSource context = (ByteSource) queue3.removeFirst();
			RingBuffer channel = context.view();
			if (channel == null)
				continue;

			// Returns at once when done; the entries still queued stay there.
			if (hasEnded()) return;

			write((ByteReader) channel,true, channel);
			// Puts the source back at the tail of the queue after the connect attempt.
			addListener(context);
			
		}
		
		running = wasRunning;
	}

	/**
	 * Runs the posted drainTask: the drain is no longer just posted, so the flag is cleared first
	 * and a later addListener can post again once this drain has ended.
	 */
	final void drainPosted()
	{
		running = false;
		drain();
	}

	/**
	 * Called when a queued source cannot be started because this is not running.
	 */
	protected void onIdle()
	{
		//do nothing
	}

	@Override
	public final void execute(Runnable c)
	{
		// Removes c from the executor listener; does nothing when no listener is set.
		if (this.executor!=null) this.executor.remove(c);
	}
	
	//construction and destruction
	protected TaskQueueBase(Program executor,StreamFactory2 serverFactory,StreamFactory2 clientFactory)
	{
		super(executor,serverFactory,clientFactory);
		drainTask = new QueueDrainTask(this);
	}
	
	private final RingDeque queue3 = new RingDeque();
	protected Listener executor;

}
