/*
 * Runnable that writes one log entry under the session's tag from BaseSession.getTag.
 */
package prirono.osa2;

import prirono.Log2;

public class LogTask implements Runnable {
	final BaseSession session;

	LogTask(BaseSession session) {
		this.session = session;
	}

	@Override
	public void run() {
		Log2.log("{%]jri", 15, BaseSession.getTag(this.session));
	}
}
