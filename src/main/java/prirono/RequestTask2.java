/*
 * With a request present, writes 2, the auth value, a line end and the request path into the
 * owner's settings, then runs a StreamWriter child. Without a request, it applies state 40001 to
 * the owner.
 */
package prirono;

public class RequestTask2 implements Runnable {
	final AuthConnectTask owner;

	@Override
	public void run() {
		if (owner.request != null) {
			owner.settings.writeLong(2L);
			owner.settings.writeLong(((Number) owner.authRequest.getValue()).longValue());
			owner.settings.writeLineEnd();
			owner.settings.writeString(owner.request.getPath());
			AuthConnectTask.runChildFor(owner, new StreamWriter(owner.connection, owner.settings), AuthConnectTask.createTaskFor(owner, 40001));
		} else {
			AuthConnectTask.applyStateOf(owner, 40001);
		}
	}

	RequestTask2(AuthConnectTask task) {
		owner = task;
	}
}
