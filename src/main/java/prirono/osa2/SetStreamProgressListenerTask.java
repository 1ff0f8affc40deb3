package prirono.osa2;

import prirono.osa2.listeners.ProgressListener;

/**
 * Replaces the core's progress listener when run. A null listener leaves none set.
 */
public class SetStreamProgressListenerTask implements Runnable {
	final StreamSuperClass ssc;
	private final ProgressListener listener;

	SetStreamProgressListenerTask(StreamSuperClass ssc, ProgressListener pl) {
		this.ssc = ssc;
		this.listener = pl;
	}

	@Override
	public void run() {
		this.ssc.getCore().progressListener = this.listener;
	}
}
