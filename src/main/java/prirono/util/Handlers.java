package prirono.util;

import prirono.EventHandler;
import prirono.EventTarget;

/**
 * Static factories that bind an {@link EventHandler} to the target whose outcome it handles.
 */
public final class Handlers {

	/**
	 * A task that hands the target's outcome to handler, as long as the target is not
	 * connected when it runs.
	 */
	public static Runnable bind(EventHandler handler, EventTarget target) {
		return Runnables.toRunnable(handler, target);
	}
}
