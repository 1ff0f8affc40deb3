package prirono;

/**
 * Time adapter for system time.
 */
public class SystemClock2 implements TimeSource {
	SystemClock2() {
	}

	@Override
	public long nowMillis() {
		// Delegates to SystemClock3 through the TimeSource interface.
		return SystemClock3.time();
	}
}
