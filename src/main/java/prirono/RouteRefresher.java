package prirono;

/**
 * Runs once every option stream of a ChoiceRoute has finished. The channel takes the result of the
 * first option that succeeded, or else that of the last option; on success its route is refreshed
 * to the choice.
 */
public class RouteRefresher implements Runnable {
	final ChoiceRoute owner;
	private final Listener2[] targets;
	private final RouteChannel channel;

	@Override
	public void run() {
		Listener2 chosen = this.targets[this.targets.length - 1];
		for (int i = 0; i < this.targets.length; i++) {
			if (this.targets[i].isConnected()) {
				chosen = this.targets[i];
				break;
			}
		}
		this.channel.fetch(chosen, "choice", this.owner);
	}

	RouteRefresher(ChoiceRoute owner, Listener2[] targets, RouteChannel channel) {
		this.owner = owner;
		this.targets = targets;
		this.channel = channel;
	}
}
