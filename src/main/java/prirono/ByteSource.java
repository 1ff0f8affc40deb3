package prirono;

import prirono.util.RingBuffer;

/**
 * Gives a RingBuffer view of the source's bytes.
 */
public interface ByteSource {

	RingBuffer view();
}
