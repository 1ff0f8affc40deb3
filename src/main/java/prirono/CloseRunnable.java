/*
 * When run, this task stops the secondary of the PeerSession client that belongs to the stored
 * upload stream.
 */
package prirono;

public class CloseRunnable implements Runnable {

	final HttpUploadStream owner;

	@Override
	public void run() {
		PeerSession.stopSecondary(HttpUploadStream.getClient(this.owner));
	}

	CloseRunnable(final HttpUploadStream stream) {
		this.owner = stream;
	}
}
