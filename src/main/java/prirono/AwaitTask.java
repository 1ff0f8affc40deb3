package prirono;

/**
 * Runs one of two tasks once a request has finished: onSuccess if it connected, onFailure
 * otherwise.
 */
final class AwaitTask implements Runnable {
	private final StateReader request;
	private final Runnable onSuccess;
	private final Runnable onFailure;

	AwaitTask(StateReader request, Runnable onSuccess, Runnable onFailure) {
		this.request = request;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}

	@Override
	public void run() {
		if (request.isConnected())
			onSuccess.run();
		else
			onFailure.run();
	}
}
