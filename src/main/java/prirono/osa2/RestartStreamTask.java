/*
 * Runnable that updates the client's progress, logs, clears the connecting flag, and then connects
 * the client to the host and port captured at construction.
 */
package prirono.osa2;

import prirono.Log2;

public class RestartStreamTask implements Runnable {
	final PrironoClient client;
	private final String host;
	private final int port;

	RestartStreamTask(PrironoClient client, String host, int port) {
		this.client = client;
		this.host = host;
		this.port = port;
	}

	@Override
	public void run() {
		PrironoClient.updateProgressFor(this.client);
		Log2.log("{%]FDp", 15, "{%]aPG");

		PrironoClient.setConnecting(this.client, false);

		PrironoClient.connectToFor(this.client, this.host, this.port);
	}
}
