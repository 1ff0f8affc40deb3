package prirono.osa2;

import prirono.osa2.listeners.ProgressListener;

/**
 * Replaces the core's progress listener when run. A null listener leaves none set.
 */
public class SetProgressListenerTask2 implements Runnable {
	final StreamSuperClass ssc;
	private final ProgressListener listener;

	SetProgressListenerTask2(StreamSuperClass ssc, ProgressListener pl) {
		this.ssc = ssc;
		this.listener = pl;
	}

	@Override
	public void run() {
		this.ssc.getCore().progressListener = this.listener;
	}
}
