package prirono.util;

import prirono.EventTarget;
import prirono.StatusListener3;

/**
 * Static factories for tasks that tie a listener to the task it waits on.
 */
public final class Tasks {

	/**
	 * A task that, when run, passes the current outcome of source to listener: its value, or STOP
	 * when it has none.
	 */
	public static Runnable attach(StatusListener3 listener, EventTarget source) {
		return new DispatchTask(source, listener);
	}
}
