package prirono;

/**
 * Samples the rate of data written and reports it to a counter.
 */
public final class ThrottledSink extends AbstractTerminable implements Clock {

	ThrottledSink(SessionClockFactory scheduler, StampedValueNode data, int baseSize, int maxSize,
		boolean writeBits, TimeSource watch) 

	{
		this.bucket = new prirono.util.RateSampler(watch, 32, baseSize, maxSize);
		this.counter = data;
		this.scaleBits = writeBits;
		this.scheduler = scheduler;
		// The flush task is added here and removed again in onStatus.
		scheduler.submit(this.flushTask);
	}

	@Override
	public void moveBy(long n) {
		// position also moves by negative amounts, so moveForward stays relative to the last value
		// given.
		position += n;
		if (n < 0) {
			// a negative amount restarts the rate sampling
			this.bucket.reset();
		} else {
			// The counter gets the rate both before and after the sample is added.
			this.counter.setPosition(this.bucket.currentRate());
			// counts bits instead of bytes when scaleBits is set
			this.bucket.addSample(scaleBits ? n << 3 : n);
			this.counter.setPosition(this.bucket.currentRate());
		}
	}

	@Override
	public void setPosition(long actualPosition) {
		// Takes an absolute position: at position 1000, a value of 1500 adds 500.
		moveBy(actualPosition - position);
	}

	static prirono.util.RateSampler bucketOf(ThrottledSink sink) {
		return sink.bucket;
	}

	@Override
	public void onStatus(Outcome value) {
		this.counter.onStatus(value);
		this.scheduler.remove(this.flushTask);
	}

	static StampedValueNode counterOf(ThrottledSink sink) {
		return sink.counter;
	}

	/**
	 * Total amount written so far.
	 */
	private long position = 0;

	private final Runnable flushTask = new RateReportTask(this);

	private prirono.util.RateSampler bucket;

	private StampedValueNode counter;

	private boolean scaleBits;

	private SessionClockFactory scheduler;
}
