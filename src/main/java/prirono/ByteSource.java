package prirono;

import prirono.util.DataBuffer;

/**
 * Gives a DataBuffer view of the source's bytes.
 */
public interface ByteSource {

	DataBuffer view();
}
