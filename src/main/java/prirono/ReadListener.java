package prirono;

/**
 * Read handler a stream task registers on its source; reset clears what it kept from an earlier
 * start.
 */
public interface ReadListener extends Stoppable {
	void reset();
}
