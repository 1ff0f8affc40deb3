package prirono;

/**
 * Monitor implementation that ignores errors and does not support progress notifications.
 */
public abstract class AbstractTickHandler extends Monitor implements TimeSource, Waiter {
	/**
	 * Errors are dropped.
	 */
	@Override
	public final void onError(Throwable e) {
	}

	/**
	 * Completion is not reported either.
	 */
	@Override
	public void onDone() {
	}

	@Override
	public final void onProgress(long amount) {
		// Progress is not supported; every call throws.
		throw new RuntimeException("{%]IT8");
	}
}
