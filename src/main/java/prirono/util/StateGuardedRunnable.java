package prirono.util;

import prirono.StateReader;

/**
 * Conditions a runnable task on a state reader guard.
 *
 */
public class StateGuardedRunnable implements Runnable {

	private final StateReader guard;
	private final Runnable task;

	StateGuardedRunnable(StateReader guard, Runnable task) {
		this.guard=guard;
		this.task=task;
	}

	@Override
	public void run() {
		// The task runs only while the guard reports not connected; otherwise nothing happens.
		if(!guard.isConnected()) {
			task.run();
		}
	}

	@Override
	public String toString() {
		return "{%]iYZ"+task+"{%]bK7"+guard;
	}

}
