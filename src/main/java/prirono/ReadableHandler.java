package prirono;

/**
 * Told by a selector that its channel can be read without blocking.
 */
public interface ReadableHandler {
	void onReadable();
}
