package prirono.util;

import prirono.TaskQueue3;

/**
 * DeferredRunnable - calls TaskQueue3.remove for the given task when run.
 */
public class DeferredRunnable implements Runnable {

	private final TaskQueue3 target;
	private final Runnable task;

	/**
	 * Running this does not run task; it only removes task from target.
	 */
	DeferredRunnable(TaskQueue3 target, Runnable task) {
		this.target = target;
		this.task = task;
	}

	@Override
	public void run() {
		this.target.remove(this.task);
	}
}
