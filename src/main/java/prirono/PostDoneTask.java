package prirono;

/**
 * Runs when an upload POST was answered with 200, and lets the upload stream send the next one.
 */
public class PostDoneTask implements Runnable {
	final HttpUploadStream owner;

	@Override
	public void run() {
		HttpUploadStream.postDoneOf(owner);
	}

	PostDoneTask(HttpUploadStream owner) {
		this.owner = owner;
	}
}
