/*
 * Runnable that sets the connection's StreamSuperClass status to STATUS_CLOSED, found through
 * getSuperClassFor.
 */
package prirono.osa2;

public class SendControlMessageTask implements Runnable {
	final StreamConnection connection;

	SendControlMessageTask(StreamConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		StreamSuperClass streamSuperClass = StreamConnection.getSuperClassFor(this.connection);
		streamSuperClass.setStatus(StreamSuperClass.STATUS_CLOSED);
	}
}
