package prirono;

import prirono.util.RingBuffer;

/**
 * An asynchronous pair of input/output streams. This interface defines the 
 * methods which should be implemented for all channels reading and writing data.
 */
public interface ChannelHandle extends StatusListener2 {

	/**
	 * Reads data from the input stream and appends it to <tt>out</tt>.
	 *
	 * @param out    the raw byte-buffer to fill
	 *
	 * @return the number of bytes added to this buffer
	 */
	int read(RingBuffer out);

	
	/**
	 * Reads up to <tt>limit</tt> bytes from this stream and appends them
	 * to <tt>out</tt>.
	 *
	 * @param out     the raw byte-buffer to fill
	 * @param limit   the maximum number of bytes to read
	 */
	int readLimited(RingBuffer out, int limit);

	
	/**
	 * Sets the read handler for this channel.
	 * 
	 * @param w    the new read handler
	 */
	void setReadHandler(Stoppable w);


	/**
	 * Clears the read handler.
	 * 
	 * @param w    the handler to remove
	 */
	void clearReadHandler(Stoppable w);
	

	/**
	 * Returns whether this channel has a read handler active.
	 * 
	 * @return true, iff this channel has a read handler active
	 */
	boolean isReadInterested();

	/**
	 * Ends the handle once its content has been taken.
	 */
	default void finish() {
		close();
	}
}
