package prirono;

public class BindTask implements Runnable {

	final ResultFuture owner;

	private final SocketHandler handler;

	@Override
	public void run() {
		// Delivers the future's result to the handler when run.
		this.owner.deliverTo(this.handler);
	}

	BindTask(ResultFuture future,SocketHandler handler) {
		this.owner = future;
		this.handler = handler;
	}
}
