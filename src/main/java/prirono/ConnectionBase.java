package prirono;

/**
 * Provides helper methods for channel connections.
 */
public abstract class ConnectionBase implements TimeSource {

	/** The current state of this connection. */
	protected int state = 10000;

	/** Remembers if the input is still done. */
	private boolean inputDone = true;

	/** Remembers if the output is still done. */
	private boolean outputDone = true;

	/** The last observed input sequence number, or -1. */
	private long lastSeqA = -1;
	/** The last observed output sequence number, or -1. */
	private long lastSeqB = -1;

	/** The idle timeout of this connection. */
	private Integer idleTimeout = new Integer(60000);

	/** Provides the shared configuration parameters. */
	protected ConnectionOptions context;
	protected PacketChannel channel;
	private int slotCount;


	/**
	 * Acts only on a connection still in state 10000 and moves it to the half-closed state 10002.
	 * A closed input arms slot 0 with 5000 and a closed output arms slot 1 with 10000. Each side
	 * not reported closed has its flag cleared. If both flags end up cleared, the connection is
	 * closed with 40120.
	 */
	protected final void onHalfClosed(boolean outputClosed, boolean inputClosed) {
		if(state == 10000) {

		if(context.compressed) Log2.log((Object)("{%]nLk"+outputClosed+"{%]SFx"+inputClosed), 0xf, "{%]9m5");
		state = 10002;
		
		if(inputClosed) {
			if(context.compressed) Log2.log((Object)(context.name+"{%]TIU"), 0xf, "{%]9m5");
			channel.setTimerAfter(0, 5000);
		}
		else
			inputDone = false;
		
		if(outputClosed) {
			if(context.compressed) Log2.log((Object)(context.name+"{%]xJY"), null, 0xf, "{%]9m5");
			channel.setTimerAfter(1, 10000);
		} else
			outputDone = false;

		if(!inputDone && !outputDone) {
			if(context.compressed) Log2.log((Object)(context.name+"{%]vL7"), null, 0xf, "{%]9m5");
			close(40120);
		}
		}
	}


	/**
	 * Creates a new connection for the specified channel.
	 *
	 * @param channel    the PacketChannel to use
	 * @param slotCount  the number of slots in the connection
	 * @param context    the overall context for this connection
	 */
	protected ConnectionBase(PacketChannel channel,
			     int slotCount, ConnectionOptions context) {
		this.context = context;
		this.channel = channel;
		this.slotCount = slotCount;	    
	}


	/**
	 * Processes a timeout event.
	 *
	 * @param event    the slot that timed out (0, 1, or 2 for the idle slot)
	 */
	public void onTimerExpired(int event) {
		// Timeout events are ignored once the state is no longer a running code, so a late slot
		// event cannot overwrite the exit state.
		if(!StatusCodes.isRunningCode(this.state))
			return;

		switch (event) {
		// Slot 0 clears the input flag but closes only if the output flag is already cleared. Both
		// slots must expire before the connection is closed with 40120.
		case 0:
			if(context.compressed) Log2.log((Object)(context.name+"{%]c8z"), 0xf, "{%]9m5");
			this.inputDone = false;
			if(!this.outputDone)
				close(40120);

			break;

		case 1:
			if(context.compressed) Log2.log((Object)(context.name+"{%]iIp"), 0xf, "{%]9m5");
			this.outputDone = false;
			if(!this.inputDone)
				close(40120);
			break;

		case 2:
			// The idle slot closes the connection only while the state is still 10000; after a
			// half-close, idle events are ignored.
			if(this.state == 10000) {
				if(context.compressed) Log2.log((Object)(context.name+"{%]QVI"), 0xf, "{%]9m5");
				close(40105);
			}
			break;
		}
	}


	/**
	 * Clears the input flag of a half-closed connection, closing the
	 * connection if the output flag is already cleared.
	 *
	 * @return true, if this connection was closed, false otherwise.
	 */
	protected final boolean tryFinish() {
		boolean result = false;
		// Acts only in state 10002 and only while the input flag is still set, so repeated calls
		// close the connection at most once.
		if(!this.inputDone || this.state != 10002)
			return result;

		if(context.compressed) Log2.log((Object)(context.name+"{%]E4z"), 0xf, "{%]9m5");
		this.inputDone = false;
		if (!this.outputDone) {
			close(40120);
			result = true;
		}

		return result;
	}


	/**
	 * Sets the packet channel for this connection.
	 *
	 * @param listener    the PacketChannel to use
	 */
	public final void setListener(PacketChannel listener) {
		this.channel = listener;
	}


	/**
	 * Sets the idle-timeout on this connection. The idle slot is armed only
	 * if a timeout is set and a sequence number has been observed.
	 * <P>
	 * Setting this to null disables the idle timeout.
	 *
	 * @param timeout    the timeout to use, or null
	 */
	protected final void setIdleTimeout(Integer timeout) {
		this.idleTimeout = timeout;

		// The idle slot is armed only when a timeout is set and at least one sequence number
		// differs from -1. A window of 0 disarms it.
		if((this.idleTimeout != null) && (this.lastSeqB != -1 || this.lastSeqA != -1))
			channel.setTimerAfter(2, this.idleTimeout.intValue());
		else
			channel.setTimerAfter(2, 0);

	}


	/**
	 * Returns the current connection state.
	 *
	 * @return the current state of this connection
	 */
	public final int getState() {
		return this.state;
	}


	/**
	 * Closes this connection, setting its status to the specified
	 * <tt>state</tt> and clearing the windows of all slots.
	 * @param state    the exit state for this connection
	 */
	protected void close(int state) {
		// Only failure codes are accepted as exit states. A connection already in a failure state
		// keeps its first code.
		Preconditions.checkArgument(StatusCodes.isShutdownCode(state));

		/* Make sure we don't change an already failed connection */
		if(StatusCodes.isShutdownCode(this.state))
			return;

		this.state = state;
		this.inputDone = false;
		this.outputDone = false;
		// Clears the window of every slot from 0 to slotCount - 1, so no slot timeout can fire
		// after the close.
		for(int i = 0; i < this.slotCount; i++)
			channel.setTimerAfter(i, 0);
	}


	/**
	 * Checks and updates the last observed sequence-numbers. If an idle
	 * timeout is set and both numbers have changed, the idle slot is re-armed.
	 * @param a    the input packet sequence number on this connection
	 * @param b    the output packet sequence number on this connection
	 */
	protected final void updateSeq(long a, long b) {
		/* The idle slot is only managed while an idle timeout is set. */
		if(this.idleTimeout != null) {
			// When both numbers are -1, the idle slot is disarmed. If either known number equals
			// its last value, nothing is recorded and the slot is not re-armed.
			if(a == -1 && b == -1) {
				channel.setTimerAfter(2, 0);
			}
			/* If a or b did not change, nothing happened */
			else if((a != -1 && a == this.lastSeqA) || (b != -1 && b == this.lastSeqB))
				return;
			else
				channel.setTimerAfter(2, this.idleTimeout.intValue());
		}

		// Sequence numbers are stored even without an idle timeout, so a later setIdleTimeout can
		// tell whether to arm the idle slot.
		this.lastSeqB = b;
		this.lastSeqA = a;
	}


	/**
	 * Resets this connection.
	 */
	public final void reset() {
		// Has no effect on a connection that has already failed, because close keeps the first
		// failure code.
		close(40004);
	}


	/**
	 * Returns the status.
	 * @return true if input is still done, false otherwise.
	 */
	protected final boolean isInputDone() {
		return this.inputDone;
	}


	/* --------------------------------------------------- */
	/* ------------------- TimeSource --------------------- */
	/* --------------------------------------------------- */

	/**
	 * Returns the current channel time.
	 *
	 * @return the current timestamp, in milliseconds
	 */
	@Override
	public final long nowMillis() {
		return channel.nowMillis();
	}
}
