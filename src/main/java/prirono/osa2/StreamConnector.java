package prirono.osa2;

import prirono.osa2.listeners.Connector;

public class StreamConnector implements Connector {
	final StreamClient client;
	private boolean connected;

	StreamConnector(StreamClient client) {
		this.client = client;
		this.connected = false;
	}

	@Override
	public void connect(final String host, final int port) {
		this.client.scheduler.submit(new Runnable() {
			@Override
			public void run() {
				if (!connected) {
					connected = true;

					StreamClient.setStarting(client, false);

					StreamClient.connectToFor(client, host, port);
				}
			}
		});
	}
}
