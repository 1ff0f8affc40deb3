/*
 * Runnable that updates the client's progress, logs, clears the connecting flag, and then calls
 * startClientFor on the client.
 */
package prirono.osa2;

import prirono.Log2;

public class StopStreamTask implements Runnable {
	final PrironoClient client;

	StopStreamTask(PrironoClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		PrironoClient.updateProgressFor(this.client);
		Log2.log("{%]Jry", 15, "{%]aPG");

		PrironoClient.setConnecting(this.client, false);

		PrironoClient.startClientFor(this.client);
	}
}
