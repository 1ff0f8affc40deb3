package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.ByteReader;
import prirono.util.ByteSink;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;
import prirono.util.BinaryUtil;

/**
 * Connection multiplexer
 * 
 * Routes a number of independent sub-streams, identified by connection IDs, over a single
 * {@link PeerHandler}.
 * 
 * Along with creating streams when sub-connections are opened, the multiplexer handles the
 * control packets that open, confirm and name those sub-streams, and pings the other side
 * when it stays silent.
 */
public final class ConnectionMultiplexer extends SequentialTaskRunner implements ValueValidator {
    /**
     * Added to the current time by resetDeadline; randomizeDelay keeps it between 60000 and 179999
     * ms.
     */
    private int randomDelay;
    /**
     * Millisecond time after which onTimeout pings, or shuts down while awaitingPing is set.
     */
    private long deadline;
    /**
     * Set when a ping goes out; resetDeadline clears it as soon as any frame arrives.
     */
    private boolean awaitingPing;

    /** Map of connection IDs to currently open streams */
    final ObjectHashMap openStreams = new ObjectHashMap();

    /** Control frame builder */
    final RingBufferCache frameBuilder;

	/** Current counter value to assign to a Connection ID */
	private int nextConid = 0;
	
	/** Idle timeout task */
	private final Runnable timeoutTask = new MuxTimeoutTask(this);

    long lastActivity = Long.MIN_VALUE;
    
    /** Owner of the multiplexed streams */
    final PeerModel owner;

    /** Connection carrying all sub-streams */
    final PeerHandler connection;

    /** Control header length - connection header plus the 2-byte connection ID */
	final int headerLength;

    /** Set up the timer with a randomized delay so that not all peers time out at the same time. */
    private void armTimer() {
        // Must run before resetDeadline, which reads randomDelay, so the first deadline is 60 to
        // 180 seconds away.
        randomizeDelay();
    	resetDeadline();
        
        timer.scheduleAt(deadline, 120000, timeoutTask);
    }

    /**
     * 
     * Timeout convention: if nothing was received before the deadline, a ping is sent.
     * If the ping is still unanswered 10 seconds later, the multiplexer is shut down.
     * 
     * The delay is randomized between 60 and 180 seconds so that not all peers
     * ping at the same time.
     * 
     */
    private void onTimeout() {
    	long now = timer.nowMillis();
    	
        if (!isInProgress()) {
        	// Input since the timer was set has moved the deadline forward, so wait for it instead
        	// of pinging.
        	if (now < deadline) {
        		timer.scheduleAt(deadline, 1000, timeoutTask); // check again when due
        	} else if (awaitingPing) {
                Log2.log((Object) (this + "{%]gZW"), 12, "{%]dWV");
            	adoptOutcome(TaskTypes.timeoutOutcome);
        	} else {
                // New delay for the deadline that the answer to this ping will set.
                randomizeDelay();
        		
        		// Create ping packet
        		RingBuffer ping = frameBuilder.create(100);
        		// The peer answers with token 65313, which validate accepts without further
        		// action.
        		ping.writeShort(65343);
        		
        		// Send packet, rejection ignored
        		sendFrame(ping);
        		
        		// If nothing arrives in the next 10 seconds, awaitingPing is still set when the
        		// timer fires and the multiplexer shuts down.
        		awaitingPing = true;
        		deadline = now + 10000L;
        		timer.schedule(10000L, timeoutTask);
        	}
        }
    }

    /**
     * Test if this <code>Connection ID</code> belongs to this side using <code>Connection ID</code> parity rules.
     * @param conid a Connection ID.
     * @return <code>true</code> if the Connection ID is even, otherwise <code>false</code>.
     */
    static boolean isOwnConid(Integer conid) {
        // This side hands out even IDs in nextFreeConid. The receiver flips the low bit of every
        // received ID, so the peer's even IDs become odd here and the two sides never collide.
        return (conid.intValue() & 1) == 0;
	}

    @Override
	public boolean validate(ByteSink in, boolean complete, RingBuffer to) throws LocatedException {
		boolean result = false;

		// Any activity postpones the ping
		resetDeadline();
		
        // Separate control packet or data 
        int token = in.readUnsignedShort();
        // Tokens from 65280 upward are control codes; nextFreeConid keeps stream IDs below 65280.
        if (token < 65280) {
        	// Sub-stream data - deliver to the matching stream
            MultiplexedStream stream = findStream(token ^ 1);
	        
	    	if (stream != null) {
	    		result = stream.deliver(in, complete, to);
	    	}
        } else {
        	// Control packet
        	switch (token) {
        		case 65313: // ping ack, activity already recorded above
        		case 65535: // error reply
        			break;
        		case 65323:
        		{
        			// Open a new stream
        			Integer conid = new Integer(in.readUnsignedShort() ^ 1);

        			// After the flip, a peer-opened stream must have an odd ID; an even one would
        			// clash with this side's own IDs.
        			if (isOwnConid(conid)) {
        				throw new LocatedException(conid + " is one of my conids"); // Wrong parity
        			}
        			if (openStreams.containsKey(conid)) {
        				throw new LocatedException("double open of " + conid); // Stream already open
        			}
        			short type = in.readShort();
        					
        			MultiplexedStream s = new MultiplexedStream(this, conid, type);

        			// If data appended to this message, deliver it.
        			if (!in.isEmpty()) {
        				// Data carried in the open frame reaches the stream before the owner gets
        				// the stream.
        				result = s.deliver(in, complete, to);
        			}
                    		
        			// Give new stream object to the owner
        			owner.attachStream(s, type);

        			// Sends at most one confirmation. It carries the local ID, and the peer's
        			// low-bit flip turns it back into the peer's own ID.
        			if (s.shouldConfirm() && !s.confirmed) {
                        // headerLength already counts one 2-byte field, so 2 more bytes fit both
                        // the token and the conid.
                        RingBuffer s2 = frameBuilder.create(headerLength + 2);
                        
                        s2.writeShort(65328);
                        s2.writeShort(s.conid);

                        // Confirm the stream, rejection ignored
                        sendFrame(s2);
        			}
        			break;
        		}
        		case 65325: // stream name
                {
        			MultiplexedStream stream = findStream(in.readUnsignedShort() ^ 1);

        			if (stream != null) {
        				stream.readName(in);
        			}
                    break;
        		}
        		case 65328: // stream confirmation
        		{
        			MultiplexedStream s = findStream(in.readUnsignedShort() ^ 1);

        			if (s != null) {
        				s.onConfirmed();
        			}
                    break;
        		}
        		case 65343: // ping - other party asks for ack
                {
        		    // Echoes the ping payload back under the ack token. With a reusable buffer,
        		    // the result tells whether the connection took it.
        		    result = sendData(65313, in, complete, to);
                    break;
        		}
	        	default: // Send back an error message.
            {
	                // Room for the error token followed by the echoed unknown token.
	                RingBuffer s2 = frameBuilder.create(headerLength + 4);
	                
	                s2.writeShort(65535);
	                s2.writeShort(token);
	                
	                // Rejection ignored
	                sendFrame(s2);
	                
	                break;
        		}
        	}
        }
        
        return result;
    }

    /**
     * Reset the timer when input received 
     */
    private void resetDeadline() {
    	awaitingPing = false;
		// Example: randomDelay 90000 at time 1000 gives a deadline of 91000.
		deadline = timer.nowMillis() + randomDelay;
	}

    /**
     * Create the multiplexer and start the timeout timer.
     */
    public ConnectionMultiplexer(PeerModel owner, PeerHandler c) {
    	super(owner.timer);
    	
    	// Uses the timer that the super constructor has already set up.
    	frameBuilder = RingBufferCache.get(this.timer);
        
        this.owner = owner;
        this.connection = c;
        // The 2 bytes are for the stream ID or control token written in front of every frame.
        this.headerLength = c.headerLength() + 2;
        
        attach(c);

        c.setSource(this);
        
        // Started last, once the connection and validator are in place.
        armTimer();
    }
    
    /**
     * Send a control message giving a stream a name
     * @param id Stream ID
     * @param a Name
     */
    void sendStreamName(int id, String a) {
        // headerLength covers the token; 2 more bytes hold the id, and a.length() bytes hold the
        // name.
        RingBuffer cb = frameBuilder.create(headerLength + 2 + a.length());
        
        cb.writeShort(65325);
        cb.writeShort(id);
        cb.writeString(a);
        
        // Send the frame away, rejection ignored
        sendFrame(cb);
    }

    @Override
    protected void onStart() {
        // Cancels the idle timer so that no ping or timeout shutdown follows.
        timer.cancel(timeoutTask);
    }

    /**
     * Send a frame with assigned stream ID.  The given buffer is reused if present,
     * otherwise the data is copied into a new frame.
     * @param streamId assigned stream ID
     * @param frame source data, ownership NOT transferred.
     * @return true if the reused buffer was accepted, false otherwise
     */
    boolean sendData(int streamId, ByteReader frame, boolean owned, RingBuffer to) {
        boolean result;

        // The ID is prepended in place, and the write result says whether the buffer was taken.
        if (to != null) {
            to.prependShort(streamId);
            result = connection.write(to, owned, to);
        } else {
            // Copies into a new frame with headerLength reserved in front. The caller keeps its
            // buffer, hence false.
            RingBuffer cb = frameBuilder.allocate(frame, headerLength);
            
            cb.prependShort(streamId);
            
            // Submit prepared frame, rejection ignored
            sendFrame(cb);
            
            result = false;
        }

        return result;
    }

    /**
     * Look up open Stream for ID
     * @param k Stream ID
     * @return Stream instance
     */
    private MultiplexedStream findStream(int k) {
        return (MultiplexedStream) openStreams.transform(Integer.valueOf(k));
    }

    Integer nextFreeConid()
	{
        Integer candidate;

		// Tries at most 100 candidates; after 50 misses each step restarts from a random even ID.
		for (int retry = 0 ; retry < 100 ; retry++) {
        	candidate = nextConid;
        	
	        // A step of 2 keeps IDs even, and wrapping at 65280 keeps them out of the control
	        // range. Example: after 65278 is handed out, the next candidate is 0.
	        nextConid += 2;

	        if (nextConid >= 65280) {
        		nextConid = 0;
        	}
	        
	        if (!openStreams.containsKey(candidate)) {
	        	return candidate;
	        }
	        // "& ~1" keeps the random restart point even.
	        if (retry >= 50) { 
	        	// Many IDs in use: continue from a random even ID
	        	nextConid = (BinaryUtil.random.nextInt(65280) & ~1);
	        } 
		}

        Log2.log((Object) (this + "{%]6Bv"), 12, "{%]dWV");
			
		// Every candidate was in use: the connection is aborted and null is returned, so callers
		// must handle null.
		connection.onMessage("connection ID congestion");

		close();

        return null;
	}

    static void fireTimeout(ConnectionMultiplexer multiplexer) {
        multiplexer.onTimeout();
    }

    /**
     * Called when a failure occurs - the connection is aborted
     * @param x failure
     */
    void onFailure(KeyedValue x) {
        // Aborts the carrying connection before the runner shuts down.
        connection.onMessage("multiplexer shutdown: " + x);
        
        adoptOutcome(x);
    }

    /**
     * Helper method to set {@link #randomDelay} to a value randomized between 60 and 180 seconds
     */
    private void randomizeDelay() {
        // Range is 60000 to 179999 ms.
        randomDelay = 60000
    			+ BinaryUtil.random.nextInt(120000);
    }
    
	/**
	 * Send a multiplexer control frame.
	 * @param cb The framed message to send
	 * @return the result of handing the frame back to the frame builder
	 */
	boolean sendFrame(RingBuffer cb) {
		// The connection may take the buffer; release is told whether it did.
		boolean accepted = connection.write(cb, true, cb);
		
		return frameBuilder.release(cb, accepted);
	}

}
