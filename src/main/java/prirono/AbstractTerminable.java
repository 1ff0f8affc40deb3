package prirono;

/**
 * Implements closing as a STOP status notification.
 */
public abstract class AbstractTerminable implements StatusListener3 {

	@Override
	public final void close() {
		// Closing is reported as Outcome.STOP, so subclasses handle it in onStatus.
		onStatus(Outcome.STOP);
	}
}
