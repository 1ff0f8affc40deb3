package prirono;

/**
 * Checks a client-side slot again after its fetch was resent: while the slot's generation is
 * still the one captured when the resend went out, the fetch is retried.
 */
final class SplitRetry implements Runnable {

	private final SplitSender owner;
	private final SourceSlot source;
	private final int generation;

	SplitRetry(final SplitSender owner, final SourceSlot source, final int generation) {
		this.owner = owner;
		this.source = source;
		this.generation = generation;
	}

	@Override
	public void run() {
		// A newer generation means a newer request took over; nothing to do then.
		if (!owner.isFinished() && source.requestGeneration == generation) {
			owner.retryFetch(source);
		}
	}
}
