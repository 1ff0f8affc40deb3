package prirono;

/**
 * Defines a wrapper for queues that drive tasks by objects.
 */
public interface TaskQueue3 extends EventTarget, EventSource {

	/**
	 * Adds a task.
	 * 
	 * @param task
	 *            the task to add
	 * 
	 * @return true, if successful, false otherwise
	 */
	boolean submit(Runnable task);

	/**
	 * Removes a task.
	 * 
	 * @param cb
	 *          the task to remove
	 * 
	 * @return true, if the task was removed, false otherwise
	 */
	boolean remove(Runnable cb);

	/**
	 * Returns the root kind flag of this queue.
	 * 
	 * @return the root kind flag
	 */
	boolean getRootKind();
	
	
}
