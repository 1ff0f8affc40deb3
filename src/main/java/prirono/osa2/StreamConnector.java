/*
 * Connector that queues each connect request on the client's timer and connects at most once.
 */
package prirono.osa2;

import prirono.osa2.listeners.Connector;

public class StreamConnector implements Connector {
	final PrironoClient client;
	private boolean connected;

	StreamConnector(PrironoClient client) {
		this.client = client;
		this.connected = false;
	}

	@Override
	public void connect(final String host, final int port) {
		this.client.timer.submit(new Runnable() {
			@Override
			public void run() {
				// The flag is checked and set inside the queued task, so later requests do
				// nothing; the first clears the starting flag, then connects.
				if (!connected) {
					connected = true;

					PrironoClient.setStarting(client, false);

					PrironoClient.connectToFor(client, host, port);
				}
			}
		});
	}
}
