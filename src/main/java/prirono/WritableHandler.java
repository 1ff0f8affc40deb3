package prirono;

/**
 * Told by a selector that its channel can be written without blocking.
 */
public interface WritableHandler {
	void onWritable();
}
