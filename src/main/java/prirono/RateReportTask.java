package prirono;

/**
 * Task that passes the current sampled rate to the counter.
 */
class RateReportTask implements Runnable {

	@Override
	public void run() {
		// Reports the current rate without adding a sample.
		ThrottledSink.counterOf(owner).setPosition(ThrottledSink.bucketOf(owner).currentRate());
	}

	RateReportTask(ThrottledSink owner2) {
		this.owner = owner2;
	}

	final ThrottledSink owner;
}
