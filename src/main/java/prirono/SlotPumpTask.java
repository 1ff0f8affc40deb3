package prirono;

public class SlotPumpTask implements Runnable {
	final SlotScheduler target;

	/**
	 * Pumps the slot scheduler once each time it runs.
	 */
	public void run() {
		SlotScheduler.pumpOf(this.target);
	}

	SlotPumpTask(final SlotScheduler scheduler) {
		this.target = scheduler;
	}
}
