package prirono;

/**
 * The drain task of a TaskQueueBase: posted by addListener, it starts the queued sources on the
 * owner's program.
 */
public class SessionStarter2 implements Runnable {
	final TaskQueueBase owner;

	@Override
	public void run() {
		owner.drainPosted();
	}

	SessionStarter2(TaskQueueBase owner) {
		this.owner = owner;
	}
}
