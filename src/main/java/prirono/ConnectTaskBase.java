package prirono;

/**
 * Base of connection attempts: a guarded result that other attempts may wait on. Waiting
 * attempts run once this one has finished.
 */
public abstract class ConnectTaskBase extends GuardedTaskQueue {

	/**
	 * Finishes with the given code.
	 */
	protected final boolean terminate(int code) {
		return applyState(code);
	}

	/**
	 * Finishes with the given state and its value.
	 */
	protected final boolean finishAs(KeyedValue state) {
		return adoptOutcome(state);
	}

	/**
	 * Finishes with the result of the given request, labelled with name.
	 */
	protected final boolean fetchStream(StateReader request, String name) {
		return adoptResult(request, name);
	}

	public final boolean isDone() {
		return hasEnded();
	}

	/**
	 * Queues a task that runs once this attempt has finished; runs it at once if it already has.
	 */
	final boolean enqueue(ScheduledTask waiter) {
		return accepts(waiter);
	}
}
