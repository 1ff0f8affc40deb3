package prirono;

/**
 * Task that clears the owner's handler.
 */
class ResetTask implements Runnable {

	@Override
	public void run() {
		// Sets the handler to null without calling anything on the old handler.
		LimitedStream.setHandlerOf(owner, (Stoppable) null);
	}

	ResetTask(LimitedStream owner2) {
		this.owner = owner2;
	}

	final LimitedStream owner;

}
