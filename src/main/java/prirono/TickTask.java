package prirono;

public class TickTask implements Runnable {
	final KeepAliveManager owner;

	TickTask(final KeepAliveManager manager) {
		this.owner = manager;
	}

	/**
	 * Reschedules the manager's wake task to run 1000 ms (one second) later.
	 */
	public void run() {
		final KeepAliveManager manager = this.owner;
		final long period = 1000L;
		final Runnable runnable = KeepAliveManager.getWakeTask(manager);
		KeepAliveManager.schedule(manager, period, runnable);
	}
}
