package prirono;

import java.util.ArrayList;

/**
 * Hands runnables posted from the selector thread over to the program thread. At most one
 * {@link RetryTask} is on the program at a time; it runs everything posted so far.
 */
public final class SelectorHandoffQueue extends DeferredTaskQueue {

	/**
	 * Retry tasks submitted to the program and not yet run.
	 */
	int pending;

	/**
	 * Set while a retry task is on the program, so posts do not submit another.
	 */
	boolean scheduled;

	private final ArrayList posted = new ArrayList();

	private final Runnable retryTask = new RetryTask(this);

	/**
	 * Runs what was posted after the last retry task without scheduling one.
	 */
	private final Runnable drainTask = new Runnable() {
		@Override
		public void run() {
			if (!scheduled)
				drainFor(SelectorHandoffQueue.this);
		}
	};

	public SelectorHandoffQueue(final Program program) {
		super(program);
	}

	/**
	 * Queues the runnable for the program thread; callable from any thread.
	 */
	public void post(final Runnable task) {
		synchronized (posted) {
			posted.add(task);
			if (scheduled)
				return;
			scheduled = true;
			pending++;
		}
		timer.submit(retryTask);
	}

	/**
	 * Runs the runnables posted so far, in order. Runnables posted while these run wait for the
	 * next drain.
	 */
	static void drainFor(final SelectorHandoffQueue queue) {
		final Object[] tasks;
		synchronized (queue.posted) {
			tasks = queue.posted.toArray();
			queue.posted.clear();
		}
		for (int i = 0; i < tasks.length; i++)
			((Runnable) tasks[i]).run();
	}

	static Runnable getDrainTask(final SelectorHandoffQueue queue) {
		return queue.drainTask;
	}
}
