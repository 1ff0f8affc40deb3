package prirono;

/**
 * Runs the given task through the event loop of the given context.
 */
public class DeferredCallTask implements Runnable {
	/**
	 * The connection that created the task
	 */
	final SslConnection owner;
	
	/**
	 * Context whose event loop runs the task
	 */
	private final ConnectionContext bridge;
	
	/**
	 * Run this in the event loop of the context
	 */
	private final Runnable task;

	@Override
	public void run() {
		// The task does not run here. It is only posted, so it runs later on the context's event
		// loop.
		bridge.config.submit(task);
	}
	
	DeferredCallTask(SslConnection owner, ConnectionContext bridge,Runnable task){
		this.owner=owner;
		this.bridge=bridge;
		this.task=task;
	}
}
