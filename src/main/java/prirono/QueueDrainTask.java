package prirono;

/**
 * The drain task of a TaskQueueBase: posted by addListener, it starts the queued sources on the
 * owner's program.
 */
public class QueueDrainTask implements Runnable {
	final TaskQueueBase owner;

	@Override
	public void run() {
		owner.drainPosted();
	}

	QueueDrainTask(TaskQueueBase owner) {
		this.owner = owner;
	}
}
