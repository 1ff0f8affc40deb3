/*
 * Declares a buffered stream's operations: reading bytes in from readers or ring buffers, chunked
 * writes, attaching a packet channel, flush, close and compaction, plus queries for send room,
 * readiness, data and state.
 */
package prirono;

public interface StreamBuffer {

	int readInto(prirono.util.ByteReader src, int len);

	int readFrom(prirono.util.RingBuffer src, int len);

	int writeChunked(byte[] b, int off, int len);

	Object setAttribute(int key, Object value);

	void closeConnection();

	void onTimerExpired(int bytes);

	void advance(long length);

	void attach(PacketChannel channel);

	void onPacket(BaseLocation target);

	void flush();

	void close();

	boolean hasSendRoom();

	boolean isReady();

	boolean hasData();

	int getState();

	void clear();

	int getBlockSize();

	void compact();
}
