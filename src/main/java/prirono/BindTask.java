/*
 * Runs owner.deliverTo(handler) when executed, so delivering a ResultFuture to a Connector4 can be
 * queued as a task.
 */
package prirono;

public class BindTask implements Runnable {

	final ResultFuture owner;

	private final Connector4 handler;

	@Override
	public void run() {
		this.owner.deliverTo(this.handler);
	}

	BindTask(ResultFuture future,Connector4 handler) {
		this.owner = future;
		this.handler = handler;
	}
}
