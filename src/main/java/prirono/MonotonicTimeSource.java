package prirono;

/**
 * Time adapter for system time.
 */
public class MonotonicTimeSource implements TimeSource {
	MonotonicTimeSource() {
	}

	@Override
	public long nowMillis() {
		// Delegates to SystemClock3 through the TimeSource interface.
		return SystemClock3.time();
	}
}
