/*
 * If a status was received, resets the session's rate to -1, clears both names and the flag, then
 * calls notifyBaseStreamInfo; a second run changes nothing.
 */
package prirono.osa2;

public class ResetSessionTask implements Runnable {
	final PlaySession session;

	ResetSessionTask(PlaySession session) {
		this.session = session;
	}

	@Override
	public void run() {
		if (PlaySession.isStatusReceived(this.session)) {
			PlaySession.setRateSet(this.session, -1);
			PlaySession.setStreamName(this.session, null);
			PlaySession.setSourceName(this.session, null);
			PlaySession.setStatusReceived(this.session, false);
			this.session.notifyBaseStreamInfo();
		}
	}
}
