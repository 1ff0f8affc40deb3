/*
 * Mutable pairing of a stream handle with a task to run.
 */
package prirono;

public final class TaskHolder
{
	BufferedStream handle;
	Runnable task;
}
