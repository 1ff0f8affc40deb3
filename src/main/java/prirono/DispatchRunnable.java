/*
 * A Runnable that does not do the work itself: when run, it hands its wrapped task to a
 * TaskExecutor. The program and the originating ScheduledTask are kept only so toString can name
 * the executor and the source.
 */
package prirono;

public class DispatchRunnable implements Runnable
{
	final Program parent;

	private final TaskExecutor scheduler;
	private final Runnable task;

	private final ScheduledTask source;

	@Override
	public void run()
	{
		scheduler.submit(task);
	}

	DispatchRunnable(final Program program, final TaskExecutor scheduler, final Runnable task,
					 final ScheduledTask source)
	{
		this.parent = program;
		this.scheduler = scheduler;
		this.task = task;
		this.source = source;
	}

	@Override
	public String toString()
	{
		return "{%]CnC" + scheduler + "{%]NX5" + source;
	}
}
