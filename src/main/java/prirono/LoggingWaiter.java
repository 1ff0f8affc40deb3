package prirono;

public class LoggingWaiter extends CoalescingScheduledTask {
	final MultiStreamConnection owner;

	public boolean scheduleIn(final long delay) {
		final boolean scheduled = super.scheduleIn(delay);
		// Logs only when the superclass actually scheduled, and returns its result unchanged.
		if (scheduled) {
			Log2.log((Object) ("{%]pRw" + delay + "{%]kK4"), 15, "{%]K9C");
		}
		return scheduled;
	}

	LoggingWaiter(final MultiStreamConnection owner, final Program program,
			final Runnable runnable) {
		super(program, runnable);
		this.owner = owner;
	}
}
