package prirono.osa2;

import prirono.osa2.listeners.ProgressListener;

/**
 * Runnable that replaces the progress listener of the system's core with the stored one; null
 * clears it.
 */
public class SetProgressListenerTask implements Runnable {
	final PrironoSystem system;
	public void run() {
		system.core.progressListener=listener;
	}
	
	private final ProgressListener listener;
	SetProgressListenerTask(PrironoSystem system,ProgressListener listener) {
		this.system=system;
		this.listener=listener;
	}
}
