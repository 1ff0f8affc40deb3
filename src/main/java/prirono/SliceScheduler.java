package prirono;

import prirono.client.ClientLog;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.RingDeque;
import prirono.util.Runnables;
import prirono.util.StringFormat;
import prirono.util.TextBuffer;

public final class SliceScheduler extends ManagedThread
{
	boolean slicePending = false;
	Clock approxDelayStat;
	Clock waitOverheadStat;
	final Program owner;
	long waitStart = 0L;
	long maxLag = 0L;
	long maxWait = 0L;
	final RingDeque pendingTasks = new RingDeque(32);
	long nextDue = 0L;

	long computeNextSleep()
	{
		// busy is cleared, and resetSlice starts false.
		boolean resetSlice = this.owner.busy = false;
		// Example: with executedCount 100 and a slice step of 50, time is refreshed now and next
		// at 150.
		if (this.owner.executedCount >= Program.lastTickMarkerOf(this.owner))
		{
			Program.invokeUpdateTime(this.owner);
			Program.setLastTickMarker(this.owner, this.owner.executedCount + Program.sliceStep(this.owner));
			resetSlice = true;
		}
		if (this.slicePending)
		{
			// A slice armed by the previous call set the marker to executedCount, so the marker
			// branch above has surely run.
			Preconditions.checkState(resetSlice);
			Program.getTimer(this.owner).cancel();
			this.slicePending = false;
			if (this.nextDue != 0L)
				this.maxLag = Math.max(this.maxLag, this.owner.time - this.nextDue);
		}
		// waitStart is the due time of the last timer run, so this measures how long after that
		// the loop came back.
		if (this.waitStart != 0L)
		{
			final long waitSpan = this.owner.time - this.waitStart;
			this.maxWait = Math.max(this.maxWait, waitSpan);
			this.waitStart = 0L;
		}
		if (!this.owner.localQueue.isEmpty())
			this.pendingTasks.addAllFrom(this.owner.localQueue);
		if (!this.owner.externalQueue.isEmpty())
			this.pendingTasks.addAllFrom(this.owner.externalQueue);
		// The priority queue gives up one item only when no other work is queued.
		if (this.pendingTasks.isEmpty() && !this.owner.priorityQueue.isEmpty())
			this.pendingTasks.addLast(this.owner.priorityQueue.pop());
		// When idle and ended, exactly one wind-down task is picked in this order: event-target
		// batch, stats group, listeners, idle task. If none is left, the loop stops.
		if (this.pendingTasks.isEmpty() && this.owner.hasEnded())
		{
			Runnable nextTask;
			if (!this.owner.eventTargets.isEmpty())
			{
				EventTarget[] tasks = new EventTarget[this.owner.eventTargets.size()];
				this.owner.eventTargets.toArray(tasks);
				this.owner.eventTargets.clear();
				nextTask = new BatchRunner(this, tasks);
			}
			else if (this.owner.statsGroup != null && this.owner.statsGroup.isInProgress())
				nextTask = Runnables.toRunnable2(this.owner.statsGroup);
			else if (!this.owner.listeners.isFired())
				nextTask = this.owner.listeners;
			else if (Program.getIdleTask(this.owner) != null && !Program.getIdleTask(this.owner).hasEnded())
				nextTask = Runnables.toRunnable2(Program.getIdleTask(this.owner));
			else
			{
				// loop returns on this value.
				return -9223372036854775807L;
			}
			this.pendingTasks.addLast(nextTask);
			if (this.pendingTasks.isEmpty())
				return -9223372036854775806L;
		}

		long delay;
		// With work queued, progress is counted, and this value ends the wait so the tasks run.
		if (!this.pendingTasks.isEmpty())
		{
			this.owner.progressCount += 1L;
			delay = -9223372036854775806L;
		}
		else
		{
			if (!resetSlice)
				Program.invokeUpdateTime(this.owner);
			if (this.owner.timers.isEmpty())
			{
				this.nextDue = 0L;
				delay = 0L;
			}
			else
			{
				this.nextDue = ((Long)this.owner.timers.peekHead()).longValue();
				// A timer already due is treated as work rather than a sleep.
				if (this.nextDue <= this.owner.time)
				{
					this.owner.progressCount += 1L;
					return -9223372036854775806L;
				}
				delay = SystemClock3.requirePositive(this.nextDue - this.owner.time);
			}
			// Before blocking, the per-slice maxima are published and reset, the marker is set so
			// the next call refreshes time, and the timer is armed.
			this.owner.currentTask = null;
			this.owner.dispatchCount += 1L;
			this.owner.busy = true;
			this.owner.sliceStats.setPosition(this.owner.progressCount);
			this.approxDelayStat.setPosition(this.maxWait);
			this.waitOverheadStat.setPosition(this.maxLag);
			this.maxLag = 0L;
			this.maxWait = 0L;
			Program.setLastTickMarker(this.owner, this.owner.executedCount);
			this.slicePending = true;
			Program.getTimer(this.owner).schedule(delay);
		}
		return delay;
	}

	@Override
	public void runTask()
	{
		Throwable err = null;

		// The startup task runs before the thread is registered.
		if (this.owner.startupTask != null)
			this.executeTask(this.owner.startupTask);
		Log2.log((Object)("{%]sVM" + this.owner.name + "{%]eT+" + this.owner.description + "{%]WCJ" + ClientLog.getSettings().getVersion()), 15, "{%]H5i");
		synchronized (Program.getRegistry())
		{
			// The registry maps each thread to its program, and a second entry for this thread
			// fails the check.
			Preconditions.checkState(Program.getRegistry().put(Thread.currentThread(), this.owner) == null);
		}
		try
		{
			this.init();
			this.loop();
		}
		catch (Throwable t)
		{
			Log2.log(t, "{%]j2M", 5, "{%]H5i");
			this.owner.running = false;
			this.owner.stopped = true;
			LoggedObject.setLogging(false);
			err = t;
			// Unchecked throwables are rethrown as they are and checked ones wrapped, after the
			// program is marked stopped and logging is turned off.
			if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			if (t instanceof Error)
				throw (Error)t;
			throw new RuntimeException(t);
		}
		finally
		{
			synchronized (Program.getRegistry())
			{
				// Only this thread's own entry may be removed.
				Preconditions.checkState((Program)Program.getRegistry().remove(Thread.currentThread()) == this.owner);
			}
			if (!this.owner.hasEnded())
			{
				Log2.log((Object)("{%]XZ/" + this.owner + "{%]TPS"), 10, "{%]H5i");
				Program.invokeFinish(this.owner, 40025);
			}
			if (!this.owner.stopping)
			{
				try
				{
					// Timers still queued at an unrequested exit are logged; an Error from this
					// logging propagates and anything else is only logged.
					if (!this.owner.stopped)
						if (!this.owner.timers.isEmpty())
						{
							final TextBuffer text = new TextBuffer();
							final CollectionCursor iter = this.owner.timers.listIterator();
							while (iter.hasNext())
								text.appendObject(iter.next()).appendChar('\n');
							if (!text.isEmpty())
							{
								Log2.log(text, this + "{%]n5K" + this.owner.timers.size() + "{%]1ca", 5, "{%]H5i");
								Log2.log((Object)("{%]JWe" + this.owner.describe() + "{%]ZAC\n" + StringFormat.joinEntriesWithNewlines(this.owner.timers, true)), 20, "{%]H5i");
							}
						}
				}
				catch (Throwable t2)
				{
					if (t2 instanceof Error)
						throw (Error)t2;
					Log2.log(t2, "{%]cSx", 5, "{%]H5i");
				}
			}
			// A permit is consumed around the scheduler callback and then returned, and err stays
			// null on a normal exit.
			Program.getPermits().consumePermit();
			Program.setCurrentThread(this.owner, this.owner);
			Log2.log((Object)("{%]sVM" + this.owner.name + "{%]ZTg" + this.owner.getLabel()), 15, "{%]H5i");
			Program.getScheduler(this.owner).onError(err);
			Program.getPermits().addPermit();
		}
	}

	void runPendingTasks()
	{
		if (this.owner.initializer != null)
			Program.attachHandle(this.owner, this.owner.initializer.apply(this.owner));
		if (this.owner.pendingCount > 0)
		{
			final TextBuffer msg = new TextBuffer();
			for (final CollectionCursor iter = this.pendingTasks.iterator2(); iter.hasNext();)
			{
				Object task = iter.next();
				msg.appendOrNull("\n  ").appendObject(task);
			}
			Log2.log((Object)(this + "{%]JzY" + this.pendingTasks.size() + "{%]wk+" + msg), 20, "{%]H5i");
		}
		// Only timers due at or before this snapshot run, after the queued tasks, so timers added
		// for later wait for another pass.
		this.owner.lastFiredTime = this.owner.time;
		while (!this.pendingTasks.isEmpty() && !this.owner.stopping)
			this.executeTask((Runnable)this.pendingTasks.removeFirst());
		while (!this.owner.stopping)
		{
			final Long time = (Long)this.owner.timers.peekHead();
			if (time == null || time.longValue() > this.owner.lastFiredTime)
				break;
			this.executeTask((Runnable)this.owner.timers.poll());
			this.waitStart = time.longValue();
		}
	}

	SliceScheduler(Program program)
	{
		super("{%]ZAX" + program.name);
		this.owner = program;
	}

	private void executeTask(Runnable task)
	{
		this.owner.executedCount += 1L;
		this.owner.currentTask = task;
		// Tracing logs each task and then clears the trace request.
		if (Program.isTracking(this.owner) || this.owner.pendingCount > 0)
		{
			Log2.log((Object)(this + "{%]pti" + task + "{%]ZAf"), 100, "{%]H5i");
			Program.setTraceRequested(this.owner, false);
		}
		try
		{
			task.run();
		}
		catch (Throwable err)
		{
			// Errors propagate, and other throwables go to the program's error handler so the loop
			// keeps going.
			if (err instanceof Error)
				throw (Error)err;
			Log2.log(err, "{%]V4v" + this + "{%]ZZI" + task, 5, "{%]H5i");
			Program.errorHandlerOf(this.owner).onError(err);
		}
	}

	private void startThread()
	{
		Program.invokeUpdateTime(this.owner);
		this.owner.thread.setHandler(new MainThreadCheck(this));
		// This runs on the worker, which Program.start has started already: only its check runs.
		new MainThreadCheck(this).run();
	}

	private void loop()
	{
		if (ClientLog.isEnabled() && ClientLog.getSettings().isDebug())
		{
			new CpuUsageMonitor(this.owner.statsGroup);
		}
		while (!this.owner.stopping)
		{
			this.pendingTasks.clear();
			waiting:
			while (true)
			{
				long nextSleep;
				synchronized (this.owner.lock)
				{
					// While waitFor returns true, the sleep is recomputed under the lock; when it
					// returns false, the lock is released and onProgress runs before the next try.
					do
					{
						nextSleep = this.computeNextSleep();
						if (nextSleep == -9223372036854775806L)
							break waiting;
						if (nextSleep == -9223372036854775807L)
							return;
					}
					while (Program.getScheduler(this.owner).waitFor(this.owner.lock, nextSleep));
				}
				Program.getScheduler(this.owner).onProgress(nextSleep);
			}
			this.runPendingTasks();
		}
	}

	void init()
	{
		this.owner.busy = false;
		if (this.owner.initializer != null)
			this.owner.initializer.apply(this.owner);
		final HostName group = Program.hostOf(this.owner).withDomain("component");
		this.owner.statsGroup = this.owner.getNetworkQueue().wrap(group);
		this.owner.sliceStats = this.owner.statsGroup.open("slices", 20L);
		this.owner.waitStats = this.owner.statsGroup.open("waits", 20L);
		this.owner.taskStats = this.owner.statsGroup.open("tasks", 20L);
		this.owner.statsGroup.subscribe(new ShutdownTask(this));
		this.approxDelayStat = this.owner.statsGroup.open("approxdelay", 4294967332L);
		this.waitOverheadStat = this.owner.statsGroup.open("waitoverhead", 4294967332L);
		Program.setTransferCallbacks(this.owner, new IdleTimeTracker(this.owner, this.owner.statsGroup, true));
		// startThread comes last, after the statistics it reads are opened.
		this.startThread();
	}

	static Program getOwner(SliceScheduler scheduler)
	{
		return scheduler.owner;
	}
}
