package prirono.osa2;

import prirono.osa2.listeners.ProblemListener;

/**
 * Runnable that replaces the problem listener of the system's core with the stored one; null
 * clears it.
 */
public class SetProblemListenerTask implements Runnable {
	final PrironoSystem system;
	public void run() {
		system.core.problemListener=listener;
	}
	
	private final ProblemListener listener;
	SetProblemListenerTask(PrironoSystem system,ProblemListener listener) {
		this.system=system;
		this.listener=listener;
	}
}
