package prirono;

/**
 * {@link Runnable} that recomputes the rate figures of the shaper from the
 * current bit rate.
 */
public class RateUpdateTask implements Runnable {
	/**
	 * The shaper whose factor scales the limit
	 */
	final BandwidthShaper owner;
	/**
	 * Brackets the update
	 */
	private final LifecycleHandle timer;

	/**
	 * Figures we are going to update
	 */
	private final IntTriple stats;

	/**
	 * Source of the current bit rate
	 */
	private final BandwidthEndpoint clock;

	/**
	 * New instance
	 */
	RateUpdateTask(BandwidthShaper q, LifecycleHandle rateTimer, IntTriple logs,
			BandwidthEndpoint mcb1
) {
		owner=q;
		timer = rateTimer;
		stats = logs;
		clock = mcb1;
	}

	@Override
	public void run() {
		// The update is bracketed by begin and end on the timer.
		timer.connect();

		/**
		 * Bits per second down to units of 1000 bytes, at least 1
		 */
		stats.first = Math.max(1, (int) (clock.getBitRate() / 8000L));
		
		
		// Example: 8,000,000 bits per second gives a rate of 1000, and a factor of 3 gives a limit
		// of 3000. Anything below 8000 bits per second still gives a rate of 1.
		stats.second = stats.first * owner.blockTime;
		timer.disconnect();
	}
}
