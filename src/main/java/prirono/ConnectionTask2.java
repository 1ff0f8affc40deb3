package prirono;

public class ConnectionTask2 implements Runnable {
	final HandshakeConnection connection;
	private final RequestHandle input;

	ConnectionTask2(final HandshakeConnection connection, final RequestHandle sink) {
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
