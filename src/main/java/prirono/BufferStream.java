package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * Stream adapter that keeps data written to it in a buffer until it is read,
 * otherwise passing reads and read handlers on to the delegate.
 */
public final class BufferStream extends DelegatingStream implements Runnable {
	/** Data not yet read */
	private ByteReader pending;
	/** Whether {@link #pending} is a buffer owned by this stream */
	private boolean ownsPending;
	private Stoppable readHandler;

	/**
	 * Returns true when the data object itself is kept rather than copied. Empty data or a closed
	 * stream is ignored.
	 */
	public boolean write(ByteReader data, boolean complete, RingBuffer transferRef) {
		boolean result = false;
		
		if (data.isEmpty()==false && isInProgress()) {
			if (pending != null) {
				if (ownsPending) {
					// Append the data to the owned buffer
					((RingBuffer) pending).appendFrom(data, data.available());
					
				} else if (transferRef!=null && complete) {
					// A transferred buffer must be the data itself.
					Preconditions.checkArgument(data==transferRef);

					// Put the existing data ahead of the transferred buffer's and keep that one
					transferRef.prependBytes(pending.toByteArray());
					pending = transferRef;
					ownsPending = true;
					result = true;
				} else {
					// Construct a new buffer
					RingBuffer newInput = new RingBuffer(data.available() + pending.available());
		            
					newInput.appendFrom(pending);
					newInput.appendFrom(data);
					
					pending = newInput;
					ownsPending = true;
				}
			} else {
				// First buffered data: the handler is taken back from the delegate and served from
				// here through run.
				if (readHandler != null) {
					// Take the read handler back from the delegate and serve it from here
					inner.clearReadHandler(readHandler);

					getScheduler().submit(this);
				}

				if (complete) {
					pending = data;
					// Owned only when the caller hands over this very buffer.
					ownsPending = (data==transferRef);
					result = true;
				} else {
					// Construct a buffer
					RingBuffer cb = new RingBuffer(data.available());
					
					cb.appendFrom(data);
					
					pending = cb;
					ownsPending = true;
				}
			}
		}
		
		return result;
	}

	@Override
	public void clearReadHandler(Stoppable handler) {
		// Only clear if registered
		if (readHandler!=null) {
			// The handler must be null or the one registered.
			Preconditions.checkArgument(handler==null || handler==readHandler);
			
			readHandler = null;
			
			inner.clearReadHandler((Stoppable) null);
		}
	}

	@Override
	public int readLimited(RingBuffer target, int limit) {
		int result;
		
		if (pending==null) {
			result = inner.readLimited(target, limit);
		} else {
			result = target.appendFrom(pending, limit);
			// A drained buffer is dropped so later reads go to the delegate.
			if (pending.isEmpty()) {
				pending = null;				
			}
		}
		
		return result;
	}

	public BufferStream(ChannelHandler responses) {
		super(responses);
	}
	
	@Override
	public void run() {
		// Notify the handler until the buffer is drained, then hand it back to the delegate
		while (isInProgress() && readHandler!=null) {
			// Once everything is drained, the handler goes back to the delegate and the loop ends.
			if (pending==null) {
            	inner.setReadHandler(readHandler);
            	break;
			}
			readHandler.onReadyToRead();
		}
	}

	@Override
	public void setReadHandler(Stoppable handler) {
		if (isInProgress() && handler!=readHandler) {
			// A different handler may only be set after the previous one is cleared.
			Preconditions.checkState(readHandler==null);
			
			readHandler = handler;
			
			if (pending==null) {
            	inner.setReadHandler(readHandler);
			} else {
				// Serve the buffered data first
				getScheduler().submit(this);
			}
		}
	}

	public void writeFully(RingBuffer buffer) {
        // Passes the buffer over as complete and transferred.
        write(buffer, true, buffer);
	}

	@Override
	public boolean isReadInterested() {
		return readHandler!=null && isInProgress();
	}
	
	@Override
	public String toString() {
		return inner + "{%]hE4";
	}
}
