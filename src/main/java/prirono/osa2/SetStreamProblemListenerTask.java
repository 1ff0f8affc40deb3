package prirono.osa2;

import prirono.Log2;
import prirono.osa2.listeners.ProblemListener;

/**
 * Replaces the core's problem listener. The previous listener is dropped, not chained.
 */
public class SetStreamProblemListenerTask implements Runnable {
	final StreamSuperClass ssc;
	private final ProblemListener listener;

	SetStreamProblemListenerTask(StreamSuperClass ssc, ProblemListener listener) {
		this.ssc = ssc;
		this.listener = listener;
	}

	@Override
	public void run() {
		Log2.log("{%]j70", 15, "{%]UQt");
		this.ssc.getCore().problemListener = this.listener;
	}
}
