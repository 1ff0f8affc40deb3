package prirono.osa2;

import prirono.Log2;

/**
 * Same steps as StopStreamTask, but it reconnects to the given host and port instead.
 */
public class RestartStreamTask implements Runnable {
	final StreamClient client;
	private final String host;
	private final int port;

	RestartStreamTask(StreamClient client, String host, int port) {
		this.client = client;
		this.host = host;
		this.port = port;
	}

	@Override
	public void run() {
		StreamClient.updateProgressFor(this.client);
		Log2.log("{%]FDp", 15, "{%]aPG");

		StreamClient.setConnecting(this.client, false);

		StreamClient.connectToFor(this.client, this.host, this.port);
	}
}
