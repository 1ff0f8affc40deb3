package prirono;

public class HandshakeStartTask implements Runnable {
	final HandshakeConnection connection;
	private final RequestHandle input;

	HandshakeStartTask(final HandshakeConnection connection, final RequestHandle sink) {
		this.connection = connection;
		this.input = sink;
	}

	public void run() {
		final HandshakeConnection connection = this.connection;
		final RequestHandle sink = this.input;
		// The sink's request becomes the socket before the handshake starts; reconnectOf runs
		// last.
		HandshakeConnection.setSocket(connection, sink.getRequest());
		HandshakeConnection.startHandshakeOf(connection);
		HandshakeConnection.reconnectOf(connection);
	}
}
