package prirono;

public class DeferredRunnable implements ScheduledTask {
	final EventLoop target;
	private final Runnable action;

	@Override
	public void run() {
		// Only posts the action; it runs later on the target loop.
		target.post(action);
	}

	DeferredRunnable(EventLoop e,
			Runnable worker) {
		this.target = e;
		this.action = worker;
	}
}
