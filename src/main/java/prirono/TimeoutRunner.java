package prirono;

/**
 * Runs on a scheduler after a delay, and completes its owner with the
 * computed outcome.
 */
public final class TimeoutRunner implements Runnable
{
	//support methods
	private boolean busy;
	
	public final boolean isBusy()
	{
		return busy;
	}
	
	public final void cancel()
	{
		if (program!=null)
		{
			program.cancel(this);
			owner.remove(this);
			// Null marks the runner as unscheduled, so the next schedule registers it with the
			// owner again.
			program = null;
		}
	}
	
	protected Outcome computeResult()
	{
		return defaultResult;
	}
	
	public final void schedule(int min)
	{
		// Integer.MAX_VALUE means never: the runner is cancelled instead of scheduled.
		if (min==Integer.MAX_VALUE)
			cancel();
		else if (owner.isInProgress())
		{
			// Registers with the owner only on the first schedule; later calls only reschedule.
			if (program==null)
			{
				program = owner.getScheduler();
				owner.submit(this);
			}
			program.schedule(min,this);
		}
	}
	
	@Override
	public final void run()
	{
		if (owner.hasEnded())
		{
			program.cancel(this);
		}
		else if (busy) return;
		else
		{
			// Guards against a nested run while the result is being computed.
			busy = true;
			Outcome result = computeResult();
			// A null result leaves the runner registered for a later run.
			if (result!=null)
			{
				owner.remove(this);
				owner.onStatus(result);
			}
			else
				busy = false;	
		}
	}
	
	//construction and destruction
	public final TaskQueue3 owner;
	private Program program;

	public TimeoutRunner(TaskQueue3 parent)
	{
		this.owner = parent;
	}
	
	public static final Outcome defaultResult = Outcome.of(TaskTypes.timeoutOutcome);
}
