/*
 * Runnable that removes its connection from the client's pending streams by calling removeKey.
 */
package prirono.osa2;

public class SetPlayerTask implements Runnable {
	final PrironoClient client;
	private final StreamConnection connection;

	SetPlayerTask(PrironoClient client, StreamConnection connection) {
		this.client = client;
		this.connection = connection;
	}

	@Override
	public void run() {
		PrironoClient.getPendingStreamsFor(this.client).removeKey(this.connection);
	}
}
