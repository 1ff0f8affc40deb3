/*
 * Runs its delegate at most once, only after the owner has started, then removes itself from the
 * owner's lockTask.
 */
package prirono;

public class OnceTask implements Runnable
{
	final AbstractStream owner;
	private final ScheduledTask delegate;
	boolean done;

	@Override
	public void run()
	{
		// Done is not set while the owner is unstarted, so a later run can still fire.
		if(this.done||(!this.owner.isStarted()))
		{
			return;
		}
		this.done=true;
		this.delegate.run();
		this.owner.lockTask.remove(this);
	}

	OnceTask(AbstractStream owner,ScheduledTask delegate)
	{
		this.owner=owner;
		this.delegate=delegate;
		this.done=false;
	}
}
