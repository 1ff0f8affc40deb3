/*
 * Runnable that passes its ListenSession to ListenSession.resolveNow when run.
 */
package prirono.osa2;

public class HandlerTask implements Runnable {
	final ListenSession handler;

	HandlerTask(ListenSession handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		ListenSession.resolveNow(this.handler);
	}
}
