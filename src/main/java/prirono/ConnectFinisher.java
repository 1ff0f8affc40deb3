package prirono;

import java.io.IOException;

/**
 * Finishes a connection attempt.
 */
public class ConnectFinisher implements Runnable {

	/** The connection target we try to complete. */
	final TcpConnectWorker connection;

	/** The future used to describe the connection attempt. */
	private final ResultFuture pipeline;
	
	/** The completion handler that is removed from the pipeline. */
	private final Runnable onFinish;
	
	
	ConnectFinisher(TcpConnectWorker connection, ResultFuture pipeline, Runnable onFinish) {
		this.connection = connection;
		this.pipeline = pipeline;
		this.onFinish = onFinish;
	}


	/**
	 * Attempts to finish this connection.
	 */
	@Override
	public void run() {
		// The completion handler is removed first, whatever the outcome of finishConnect.
		this.pipeline.remove(onFinish);
		try {
			// A false result means the connect is still pending. The pipeline is left open and
			// this finisher stays registered.
			boolean result = this.connection.connection.finishConnect();
			if(result) {
				this.connection.connection.removeOnConnect(this);
				ConnectionContext.initTcpSockets(this.connection.connection);
				this.pipeline.complete(this.connection.connection);
			}
		} catch (IOException e) {
			// The pipeline fails with 40100 before the half-open connection is closed.
			this.pipeline.adoptOutcome(ProxyError.create(40100, "finishConnect(): "+e.getMessage()));
			this.connection.connection.close();
		}
	}
}
