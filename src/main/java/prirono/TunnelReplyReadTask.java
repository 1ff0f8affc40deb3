package prirono;

/**
 * Runs once the task's connection is open: reads the reply on the connection's channel and hands
 * it to an TunnelDataResponseTask when the read ends.
 */
public class TunnelReplyReadTask implements Runnable {
	final DataStreamTask owner;

	@Override
	public void run() {
		final ChannelHandler peer = owner.sink.getSession();
		// Without a channel there is no reply to read.
		if (peer == null) {
			DataStreamTask.checkCode(owner, 40104);
			return;
		}
		final StreamSession connection = new StreamSession(peer, false, true, true);
		owner.attach(connection);
		connection.submit(new TunnelDataResponseTask(this, connection, peer));
		connection.start();
	}

	TunnelReplyReadTask(DataStreamTask owner) {
		this.owner = owner;
	}

	static DataStreamTask getOwner(TunnelReplyReadTask task) {
		return task.owner;
	}
}
