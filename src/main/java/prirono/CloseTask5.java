package prirono;

public class CloseTask5 implements Runnable {
	final SubChannel target;

	CloseTask5(final SubChannel channel) {
		this.target = channel;
	}

	/**
	 * Closes the given SubChannel when run.
	 */
	public void run() {
		final SubChannel channel = this.target;
		SubChannel.close(channel);
	}
}
