/*
 * While the dispatcher is in progress and draining its handlers with true returns non-null, this
 * task applies state 40120 to it.
 */
package prirono;

public final class FailTask implements Runnable {

	final HttpDispatcher owner;

	@Override
	public void run() {
		if (this.owner.isInProgress() && HttpDispatcher.drainHandlers(this.owner,true) != null)
			HttpDispatcher.applyStateOf(this.owner,40120);
	}

	public FailTask(final HttpDispatcher dispatcher) {
		this.owner = dispatcher;
	}
}
