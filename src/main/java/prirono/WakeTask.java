package prirono;

/**
 * Wakes the handlers of a {@link PeerLink}: the read handler while its endpoint has input ready,
 * the write handler while the endpoint has room for data.
 */
public class WakeTask extends DelayedTask {
	final PeerLink link;

	WakeTask(final PeerLink link, final TaskQueue3 queue) {
		super(queue);
		this.link = link;
	}

	@Override
	protected void execute() {
		// Loops while the link runs and a handler still moved bytes.
		final StreamBuffer endpoint = PeerLink.getEndpoint(this.link);
		while (this.link.isInProgress() && this.link.drainWhile(endpoint.isReady(), endpoint.hasData()))
			;
	}
}
