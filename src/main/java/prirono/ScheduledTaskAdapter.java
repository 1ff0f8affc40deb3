package prirono;

/**
 * Runs a task on the owner's program, for TaskBase.dispatch.
 */
public class ScheduledTaskAdapter implements Runnable {
	final TaskBase owner;
	private final ScheduledTask task;

	@Override
	public void run() {
		task.run();
	}

	ScheduledTaskAdapter(TaskBase owner, ScheduledTask task) {
		this.owner = owner;
		this.task = task;
	}
}
