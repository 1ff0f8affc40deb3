package prirono;

public class ChunkSendDoneTask implements Runnable {
	final HttpTunnelChannel channel;
	private final DataStreamTask reader;

	ChunkSendDoneTask(final HttpTunnelChannel channel, final DataStreamTask reader) {
		this.channel = channel;
		this.reader = reader;
	}

	public void run() {
		final HttpTunnelChannel channel = this.channel;
		// A reader that never connected goes back to the channel through adoptInto; otherwise the
		// channel is marked ready and notified.
		if (!this.reader.isConnected()) {
			Log2.log((Object) ("{%]THg" + channel + "{%]KIN" + this.reader + "{%]35G" + this.reader.getLabel()), 10, "{%]Rt/");
			HttpTunnelChannel.adoptOf(channel, (StreamTask) this.reader);
		} else {
			channel.ready = true;
			channel.onReady();
		}
	}
}
