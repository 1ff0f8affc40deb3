/*
 * Runnable that asks its stream connection to retry through retryIfDue when run.
 */
package prirono.osa2;

public class ReconnectTask implements Runnable {
	final StreamConnection connection;

	ReconnectTask(StreamConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		this.connection.retryIfDue();
	}
}
