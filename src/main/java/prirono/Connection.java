package prirono;

/**
 * A connection that reads and writes Packet objects and exposes its lifecycle state.
 */
public interface Connection {

	void close();

	void setDeadline(long until);

	void setTimeout(int timeout);

	Object control(int op,Object param);

	void setListener(PacketChannel listener);

	void setHandler(BaseLocation handler);

	boolean write(Packet p);

	void flush();

	Packet read();

	boolean isReady();

	boolean isOpen();

	boolean isClosed();

	int getState();

	int getCount();

	void release();

	void reset();
}
