package prirono.osa2;

import prirono.Log2;

public class StopStreamTask implements Runnable {
	final StreamClient client;

	StopStreamTask(StreamClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		StreamClient.updateProgressFor(this.client);
		Log2.log("{%]Jry", 15, "{%]aPG");

		StreamClient.setConnecting(this.client, false);

		StreamClient.startClientFor(this.client);
	}
}
