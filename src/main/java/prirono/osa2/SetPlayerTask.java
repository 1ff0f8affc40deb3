package prirono.osa2;

public class SetPlayerTask implements Runnable {
	final StreamClient client;
	private final StreamConnection connection;

	SetPlayerTask(StreamClient client, StreamConnection connection) {
		this.client = client;
		this.connection = connection;
	}

	@Override
	public void run() {
		StreamClient.getProblemQueueFor(this.client).remove(this.connection);
	}
}
