/*
 * Reports a ResultFuture's value to the worker's connection by wrapping the future and its value
 * in an Outcome and passing it to onStatus.
 */
package prirono;

public class FailureDispatch implements Runnable {

	final TcpConnectWorker owner;

	private final ResultFuture result;

	@Override
	public void run() {
		this.owner.connection.onStatus(Outcome.create(this.result,this.result.getValue()));
	}

	FailureDispatch(final TcpConnectWorker task,final ResultFuture future) {
		this.owner = task;
		this.result = future;
	}
}
