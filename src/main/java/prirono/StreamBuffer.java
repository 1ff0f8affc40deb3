package prirono;

/**
 * Declares reading, positioning and lifecycle operations of a stream buffer; no behaviour is
 * defined here.
 */
public interface StreamBuffer {

	int readInto(prirono.util.ByteReader src, int len);

	int readFrom(prirono.util.RingBuffer src, int len);

	int readBytes(byte[] b, int off, int len);

	Object setAttribute(int key, Object value);

	void reset();

	void skip(int bytes);

	void advance(long length);

	void attach(PacketChannel channel);

	void bind(BaseLocation target);

	void flush();

	void close();

	boolean isOpen();

	boolean isReady();

	boolean hasData();

	int available();

	void clear();

	int position();

	void compact();
}
