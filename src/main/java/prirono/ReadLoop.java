package prirono;

/**
 * Continues asynchronous reading on the associated connection.
 */

public class ReadLoop implements Runnable {

	/** The associated reader. */
	final NullChannel reader;

	
	/**
	 * Creates a loop reader.
	 */
	ReadLoop(NullChannel reader) {
		this.reader = reader;
	}
	

	/**
	 * Continues reading.
	 */
	@Override
	public void run() {
		while(this.reader.drainWhile(false, true));
	}

}
