/*
 * Runnable that checks a task queue before going on. While the queue has not ended, it hands the
 * queue to the result handler under the label "socket". Once the queue has ended, it dispatches
 * through the owning address with the same handler, context and connection.
 */
package prirono;

public class ConnectionCheckTask implements Runnable {
	final OctoPortAddress owner;
	private final GuardedTaskQueue socket;
	private final ResultHandler4 errorHandler;
	private final ConnectionContext context;
	private final ConnectionType connection;
	@Override
	public void run() {
		if (!socket.hasEnded()) {
			errorHandler.adoptResult(socket, "socket");
		} else {
			OctoPortAddress.dispatch(owner, errorHandler, context, connection);
		}
	}
	ConnectionCheckTask(OctoPortAddress address, GuardedTaskQueue socket, ResultHandler4 errorHandler, ConnectionContext context, ConnectionType connection) {
		owner = address;
		this.socket = socket;
		this.errorHandler = errorHandler;
		this.context = context;
		this.connection = connection;
	}
}
