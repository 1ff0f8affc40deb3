/*
 * Runnable with two modes chosen at construction: start makes the session the handler of its
 * transport, otherwise the captured listener is removed from the session's listeners.
 */
package prirono.osa2;

import prirono.Log2;
import prirono.XmlConsumer;

public class SwitchSessionTask implements Runnable {
	final BaseSession session;
	private final boolean start;
	private final XmlConsumer listener;

	SwitchSessionTask(BaseSession session, boolean start, XmlConsumer listener) {
		this.session = session;
		this.start = start;
		this.listener = listener;
	}

	@Override
	public void run() {
		if (this.start) {
			Log2.log("{%]yVN", 15, BaseSession.getTag(this.session));
			BaseSession.getTransport(this.session).setHandler(this.session);
		} else {
			BaseSession.getListeners(this.session).removeKey(this.listener);
		}
	}
}
