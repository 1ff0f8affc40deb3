/*
 * Contract for a packet connection: writing and reading Packet objects, flushing, deadlines and
 * timer callbacks, listener hookup, state queries, and teardown through close, release and reset.
 */
package prirono;

public interface Connection {

	void close();

	void setDeadline(long until);

	void onTimerExpired(int timeout);

	Object control(int op,Object param);

	void setListener(PacketChannel listener);

	void onPacket(BaseLocation handler);

	boolean write(Packet p);

	void flush();

	Packet read();

	boolean isReady();

	boolean isOpen();

	boolean hasSendRoom();

	int getState();

	int getSegmentSize();

	void release();

	void reset();
}
