package prirono;

/**
 * Runs a runnable on the program once a delay has passed. While a run is pending, scheduling again
 * does nothing.
 */
public class CoalescingScheduledTask implements Runnable {
	final Program program;
	private final Runnable task;
	private boolean pending;

	/**
	 * Returns false when a run is already pending, true when this call scheduled one.
	 */
	public boolean scheduleIn(final long delay) {
		if (this.pending)
			return false;
		this.pending = true;
		this.program.schedule(delay, this);
		return true;
	}

	@Override
	public void run() {
		this.pending = false;
		this.task.run();
	}

	public CoalescingScheduledTask(final Program program, final Runnable task) {
		this.program = program;
		this.task = task;
	}
}
