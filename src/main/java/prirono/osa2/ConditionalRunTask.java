/*
 * Wraps another Runnable and runs it only when the play session has a pull session that reports it
 * is in progress.
 */
package prirono.osa2;

public class ConditionalRunTask implements Runnable {
	final PlaySession session;
	private final Runnable task;

	@Override
	public void run() {
		if ((PlaySession.getPullSession(this.session) != null)
				&& (PlaySession.getPullSession(this.session).isInProgress())) {
			this.task.run();
		}
	}

	ConditionalRunTask(PlaySession session, Runnable task) {
		this.session = session;
		this.task = task;
	}
}
