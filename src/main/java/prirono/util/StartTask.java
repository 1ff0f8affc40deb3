/*
 * Calls start on the Startable2 given at construction each time it runs; toString includes that
 * object.
 */
package prirono.util;

import prirono.Startable2;

/**
 * StartTask - starts a Startable2 when run.
 */
public class StartTask implements Runnable {

	private final Startable2 task;

	StartTask(Startable2 task) {
		this.task = task;
	}

	@Override
	public String toString() {
		return "{%]acC" + this.task;
	}

	@Override
	public void run() {
		this.task.start();
	}
}
