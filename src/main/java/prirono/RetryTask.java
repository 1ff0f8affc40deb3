package prirono;

public class RetryTask implements Runnable {
	final TaskQueue4 owner;

	@Override
	public void run() {
		owner.pending--;
		owner.scheduled = false;
		TaskQueue4.drainFor(owner);
		// Submit a drain only if drainFor did not already schedule one.
		if (!owner.scheduled)
			owner.timer.submit(TaskQueue4.getDrainTask(owner));
	}

	RetryTask(TaskQueue4 queue) {
		this.owner = queue;
	}

}
