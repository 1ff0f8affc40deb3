package prirono;

import prirono.util.ByteReader;
import prirono.util.EndOfInputException;

/**
 * Callback for the web request task.
 * 
 * One time call that starts a {@link DataStreamTask} task.
 */
public class StreamStarter implements Runnable {
	/**
	 * Our enclosing web channel.
	 */
	final HttpTunnelChannel owner;

	/**
	 * The starter creates the data stream to use in the tunnel, then hooks
	 * a listener onto that task.
	 * 
	 * @param webChannel
	 *            the owning web channel
	 */
	StreamStarter(HttpTunnelChannel webChannel) {
		// The owner is kept for the task started in run and for the failure report.
		owner =  webChannel;
	}

	@Override
	public void run() {
		try {
			DataStreamTask dataChannelTask = new DataStreamTask(owner,
					ByteReader.EMPTY, 0, false);

			// If building or starting the task throws, the catch below runs and the owner is never
			// handed the task.
			dataChannelTask.start();

			HttpTunnelChannel.attachHandoff(owner, dataChannelTask);

			dataChannelTask.addListener(new DataStreamHandoffTask(this, dataChannelTask));
		} catch (EndOfInputException e) {
			Log2.log((Object) e.getMessage(), 5, "{%]Rt/");
			// A failure is not rethrown; the owner is told through code 40025.
			HttpTunnelChannel.checkCodeOf(owner, 40025);
		}
	}

	static HttpTunnelChannel getOwner(StreamStarter starter) {
		return starter.owner;
	}
}
