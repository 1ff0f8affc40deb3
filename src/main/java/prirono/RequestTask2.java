package prirono;

public class RequestTask2 implements Runnable {
	final AuthConnectTask owner;

	@Override
	public void run() {
		// Writes 2, the auth value, CRLF and the path, in that order, before starting auth. With
		// no request, only flag 40001 is checked.
		if (owner.request != null) {
			owner.settings.writeLong(2L);
			owner.settings.writeLong(owner.authRequest.getValue());
			owner.settings.writeLineEnd();
			owner.settings.writeString(owner.request.getPath());
			AuthConnectTask.startAuth(owner, new StreamWriter(owner.authResult, owner.settings), AuthConnectTask.getRunnable(owner, 40001));
		} else {
			AuthConnectTask.checkFlag(owner, 40001);
		}
	}

	RequestTask2(AuthConnectTask task) {
		owner = task;
	}
}
