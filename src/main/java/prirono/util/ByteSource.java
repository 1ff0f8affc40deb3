package prirono.util;

/**
 * ByteSource - a simple interface offering bytes from left to right
 */
public interface ByteSource {

	/**
	 * @return the next byte value
	 * @throws LocatedException when no byte can be read
	 */
	public int read()
		throws LocatedException;
}
