package prirono;

/**
 * The default tick handler of a program: the worker waits on the program's monitor in real time,
 * and whoever queues work wakes it. Time is the provider's clock.
 */
public final class LmSource extends AbstractTickHandler {
	private final AddressProvider source;

	public LmSource(final AddressProvider source) {
		this.source = source;
	}

	/**
	 * Waits, holding the monitor, until woken or until the delay has passed; 0 waits until woken.
	 * Always true: the caller then recomputes what to do.
	 */
	@Override
	public boolean waitFor(final Monitor m, final long delay) {
		m.timedWait(delay);
		return true;
	}

	/**
	 * Wakes the worker waiting on the monitor; the caller holds it.
	 */
	@Override
	public boolean wakeWaiters(final Monitor m) {
		m.wakeAll();
		return true;
	}

	@Override
	public long nowMillis() {
		return this.source.getTimer().nowMillis();
	}

	@Override
	public String toString() {
		return "LmSource " + this.source;
	}
}
