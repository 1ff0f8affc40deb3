package prirono;

/**
 * Runs when the probe has finished and logs it when it ended without success.
 */
public class ErrorLogTask implements Runnable {
	final PortProbe owner;

	@Override
	public void run() {
		if (!owner.isConnected()) {
			Log2.log((Object) (owner + " failed: " + owner.getLabel()), 12, "{%]pCM");
		}
	}

	ErrorLogTask(PortProbe owner) {
		this.owner = owner;
	}
}
