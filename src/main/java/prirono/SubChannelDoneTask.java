package prirono;

public class SubChannelDoneTask implements Runnable {
	final SubChannel target;

	SubChannelDoneTask(final SubChannel channel) {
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
