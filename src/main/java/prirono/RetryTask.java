package prirono;

public class RetryTask implements Runnable {
	final SelectorHandoffQueue owner;

	@Override
	public void run() {
		owner.pending--;
		owner.scheduled = false;
		SelectorHandoffQueue.drainFor(owner);
		// Submit a drain only if drainFor did not already schedule one.
		if (!owner.scheduled)
			owner.timer.submit(SelectorHandoffQueue.getDrainTask(owner));
	}

	RetryTask(SelectorHandoffQueue queue) {
		this.owner = queue;
	}

}
