/*
 * Scheduler base class that records every runnable it schedules on the timer in pendingTasks2, so
 * that transform can cancel all of them whenever the state changes. post and cancel work on the
 * timer directly and do not add to or remove from that set. It starts in state 10003, and
 * isStarted turns true once the state leaves 10003.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.ObjectSet;

public abstract class TaskScheduler2 extends DeferredTaskQueue implements StartableTaskQueue
{
	private final ObjectSet pendingTasks2 = new ObjectSet(7);
	private Runnable pendingTask;
	@Override
	public final void start()
	{
		if (!hasEnded())
		{
			// onReady runs when the scheduler is not in progress, or when swapping to 10000 shows
			// the previous state was 10003; otherwise start only logs.
			if (isInProgress() && swapState(10000) != 10003)
				Log2.log("{%]fWI", 5, "{%]b7c");
			else
				onReady();
		}
	}
	protected void onReady()
	{
	}
	public final void postDelayed(int delayMs)
	{
		if (!hasEnded())
		{
			if (pendingTask == null)
			{
				// A single timeout runnable is created lazily and reused, so repeated calls
				// reschedule the same object.
				pendingTask = createRunnableFor(TaskTypes.timeoutOutcome);
				pendingTasks2.add(pendingTask);
			}
			timer.schedule(delayMs, pendingTask);
		}
	}
	protected final void scheduleAt(long timeMs, Runnable task)
	{
		if (!hasEnded())
		{
			pendingTasks2.add(task);
			timer.scheduleAt(timeMs, 0, task);
		}
	}
	protected final void scheduleLater(long timeMs, Runnable task)
	{
		if (!hasEnded())
		{
			pendingTasks2.add(task);
			timer.schedule(timeMs, task);
		}
	}
	protected final void post(Runnable task)
	{
		timer.submit(task);
	}
	@Override
	protected final Object transform(int code, Object value)
	{
		// drop every task this scheduler has queued before the state changes
		CollectionCursor pos = pendingTasks2.iterator4();
		while (pos.hasNext())
			timer.cancel(((Runnable)pos.next()));
		return super.transform(code, value);
	}
	public final boolean isStarted()
	{
		return state != 10003;
	}
	protected final void scheduleWithKind(long timeMs, int order, Runnable task)
	{
		if (!hasEnded())
		{
			pendingTasks2.add(task);
			timer.scheduleAt(timeMs, order, task);
		}
	}
	protected final boolean cancel(Runnable task)
	{
		return timer.cancel(task);
	}
	protected final boolean remove2(Runnable task)
	{
		// Unlike cancel, this also drops the task from the set that transform cancels.
		pendingTasks2.removeKey(task);
		return timer.cancel(task);
	}
	public TaskScheduler2(Program parent)
	{
		super(parent);
		swapState(10003);
	}
}
