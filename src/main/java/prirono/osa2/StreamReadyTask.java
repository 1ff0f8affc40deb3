/*
 * Submits the optional callback to the core first, then sends a user-stop outcome to the core's
 * onStatus.
 */
package prirono.osa2;

import prirono.ErrorFactory;
import prirono.Log2;
import prirono.Outcome;

public class StreamReadyTask implements Runnable {
	final StreamSuperClass ssc;
	private final Runnable callback;

	StreamReadyTask(StreamSuperClass ssc, Runnable callback) {
		this.ssc = ssc;
		this.callback = callback;
	}

	@Override
	public void run() {
		Log2.log("{%]6Dk", 15, "{%]UQt");

		// A null callback is skipped, but the status is sent either way.
		if (this.callback != null) {
			this.ssc.getCore().submit(this.callback);
		}
		this.ssc.getCore().onStatus(
				Outcome.of(ErrorFactory.userStop()));
	}
}
