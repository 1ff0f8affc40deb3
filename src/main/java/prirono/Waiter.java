package prirono;

/**
 * Lets a scheduler wait on a monitor and hear how the wait goes.
 */
public interface Waiter {
	/**
	 * Waits on the monitor until the given time at the latest.
	 *
	 * @return true while the caller should keep waiting
	 */
	boolean waitFor(Monitor monitor, long until);

	/**
	 * Wakes whoever waits on the monitor.
	 *
	 * @return true if the waiters were woken
	 */
	boolean wakeWaiters(Monitor monitor);

	void onProgress(long amount);

	void onError(Throwable e);

	void onDone();
}
