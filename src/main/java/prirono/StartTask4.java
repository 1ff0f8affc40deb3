package prirono;

/**
 * Runs once the task's connection is open: reads the reply on the connection's channel and hands
 * it to an TunnelDataResponseTask when the read ends.
 */
public class StartTask4 implements Runnable {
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

	StartTask4(DataStreamTask owner) {
		this.owner = owner;
	}

	static DataStreamTask getOwner(StartTask4 task) {
		return task.owner;
	}
}
