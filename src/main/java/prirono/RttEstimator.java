package prirono;

/**
 * Round-trip estimate of a reliable connection: a smoothed round trip and its mean deviation give
 * the retransmit timeout, kept between the configured minRtt and maxRtt; a backoff doubles the
 * timeout until the next sample.
 */
public final class RttEstimator {
	private final int minRtt;
	private final int maxRtt;
	private int smoothed = -1;
	private int deviation;
	private int timeout;

	public RttEstimator(ConnectionOptions options, ProtocolConfig config) {
		this.minRtt = config.minRtt;
		this.maxRtt = config.maxRtt;
		// Until the first sample the timeout is the largest allowed.
		this.timeout = config.maxRtt;
	}

	public void update(int sample) {
		if (this.smoothed < 0) {
			this.smoothed = sample;
			this.deviation = sample / 2;
		} else {
			final int delta = sample - this.smoothed;
			this.smoothed += delta / 8;
			this.deviation += (Math.abs(delta) - this.deviation) / 4;
		}
		this.timeout = bound(this.smoothed + 4 * this.deviation);
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void backoff() {
		this.timeout = bound(this.timeout * 2);
	}

	private int bound(int value) {
		return Math.max(this.minRtt, Math.min(this.maxRtt, value));
	}
}
