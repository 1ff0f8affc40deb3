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

	/**
	 * Reads up to len bytes into buf from off.
	 * @return the number of bytes read, or -1 at the end
	 */
	public int read(byte[] buf, int off, int len);
}
