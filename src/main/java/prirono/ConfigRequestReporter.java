package prirono;

/**
 * Logs the owning request's prefix, description and final status when run.
 */
public class ConfigRequestReporter implements Runnable {
	final ConfigRequest owner;
	@Override
	public void run() {
		ConfigRequest.logTo(owner, ConfigRequest.getPrefix(owner) + " (" + ConfigRequest.getDescription(owner) + ") finished with status " + owner.getStatus());
	}
	ConfigRequestReporter(ConfigRequest request) {
		owner = request;
	}
}
