package prirono;

/**
 * Task that passes code 40100 to the owner.
 */
class ErrorCloseTask implements Runnable {

	@Override
	public void run() {
		// The value returned by isFlagSet is ignored.
		ConfigRequest.terminate(owner, 40100);
	}

	ErrorCloseTask(ConfigRequest owner) {
		this.owner = owner;
	}

	final ConfigRequest owner;
}
