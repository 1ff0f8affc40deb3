package prirono;

public class FlushTask4 implements Runnable {
	final SlotScheduler target;

	/**
	 * Pumps the slot scheduler once each time it runs.
	 */
	public void run() {
		SlotScheduler.pumpOf(this.target);
	}

	FlushTask4(final SlotScheduler scheduler) {
		this.target = scheduler;
	}
}
