package prirono;

public class DeferredRunnable implements ScheduledTask {
	final Program target;
	private final Runnable action;

	@Override
	public void run() {
		// Only posts the action; it runs later on the target loop.
		target.submit(action);
	}

	DeferredRunnable(Program e,
			Runnable worker) {
		this.target = e;
		this.action = worker;
	}
}
