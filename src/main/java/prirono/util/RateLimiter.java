package prirono.util;

import prirono.SystemClock3;

/**
 * RateLimiter - counts calls within a period.
 * Not thread-safe, so use from a single thread.
 */
public final class RateLimiter implements Marker2 {

	private long startTime = -1;
	private int count;

	private final int periodMillis;
	private final int maxCount;

	/** @return true once maxCount calls were made and the period has passed */
	public boolean tryAcquire() {
		boolean granted = true;
		if (this.startTime == -1) {
			this.startTime = SystemClock3.time();
			this.count = 1;
		}
		else {
			this.count++;
		}
		// Returns true only when count has reached maxCount and periodMillis have passed since
		// startTime.
		if (this.count < this.maxCount || this.startTime + this.periodMillis > SystemClock3.time())
			granted = false;
		return granted;
	}

	public void reset() {
		// The next call starts a new period with count 1.
		this.startTime = -1;
	}

	public RateLimiter(int periodMillis, int maxCount) {
		this.periodMillis = periodMillis;
		this.maxCount = maxCount;
	}
}
