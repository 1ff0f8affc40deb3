/*
 * Times replies to numbered requests over a framed channel. begin submits a ReceiverStartTask to
 * the request attempt, and listen takes the attempt's channel, attaches it, registers this
 * receiver as its handler and runs the ping task at once. handle checks a fixed leading int,
 * unmasks the second int and subtracts the random nonce to get an index into pendingRequests, then
 * passes that entry, two longs from the packet and the arrival time to recordTiming. The static
 * accessors expose this state to the helper tasks.
 */
package prirono;

import prirono.util.EndOfInputException;
import prirono.util.LongList;
import prirono.util.RingBuffer;
import prirono.util.BinaryUtil;

/**
 * Receives reply packets and matches them to pending requests by a random nonce.
 */
public final class PacketReceiver extends TimedRequest implements Listener {
    /**
     * Created from the address in the constructor and attached; its result becomes the listened
     * channel.
     */
    private final ResultHandler4 attempt;

    /** Random offset added to request indices, used to verify replies. */
    private final int nonce = BinaryUtil.random.nextInt();
    
    /** Pending requests */
    private final LongList pendingRequests = new LongList(5);
    
	private final ChannelAddress address;
    
    /** Task run when listening starts, cancelled on stop. */
    private final Runnable pingTask = new PingTask(this);

	/**
	 * Stays null until listen runs.
	 */
	private FramedChannel result;

	PacketReceiver(RetryingConnector connector, ChannelAddress address, ConnectionType type) {
		super(connector, address, type);
		
		attempt = address.createRequest(timer.getConnectionContext(), type);
		attach(attempt);
		this.address = address;
	}

    /**
     * Check a received packet and pass its contents on if it answers a pending request
     * @param frame received packet
     */
    @Override
    public void handle(PooledFrame frame) {
    	// The time is read before parsing, so the timing reflects arrival rather than decoding.
    	long time = currentTime();
    	RingBuffer b = frame.getReceiveBuffer();
        
    	try {
    		// Packets without the expected leading int are logged and dropped.
    		if (b.readInt() != -1056149483) {
                Log2.log((Object) "{%]LeD", 15, "{%]GZg");
    		} else {
	    		// Example: with a nonce of 7 and an unmasked value of 9, id is 2, accepted only if
	    		// at least three requests are pending.
	    		int id = (b.readInt() ^ 0xc70c10c) - nonce;
	            
	            // This range check rejects negative results and indices past the end of the list.
	            if (id >= 0 && id < pendingRequests.getSize()) {
		            recordTiming(pendingRequests.get(id), b.readLong(), b.readLong(), time);
	            } else {
                    Log2.log((Object) "{%]CXF", 15, "{%]GZg");
	            }
    		}
    	} catch (EndOfInputException e) {
            // A packet too short for the reads above is logged and ignored.
            Log2.log((Object) "{%]ZmN", 15, "{%]GZg");
    	}
    }
    
    @Override
    protected void onStart() {
    	// The ping task is cancelled before the base handling runs.
    	timer.cancel(pingTask);
    	super.onStart();
    }

	private void listen() {
		result = attempt.getResult();
		attach(result);
	    // The handler is set before the first ping, so replies to it can be matched.
	    result.setHandler((Listener) this);

	    // Get task started immediately
	    pingTask.run();
	}
	
	@Override
	protected final void begin() {
		attempt.submit(new ReceiverStartTask(this));
	}

    static LongList pendingRequests(PacketReceiver receiver) {
        return receiver.pendingRequests;
    }

    static int nonce(PacketReceiver receiver) {
        return receiver.nonce;
    }

    static void startListening(PacketReceiver receiver) {
        receiver.listen();
    }

    static FramedChannel result(PacketReceiver receiver) {
        return receiver.result;
    }

    static void scheduleTask(PacketReceiver receiver, long delay, Runnable task) {
        receiver.timer.schedule(delay, task);
    }

    static boolean reportFailure(PacketReceiver receiver, StateReader reason, String message) {
        return receiver.adoptResult(reason, message);
    }

    static ResultHandler4 attempt(PacketReceiver receiver) {
        return receiver.attempt;
    }

    static KeyedValue failureStatus(PacketReceiver receiver) {
        return receiver.getOutcome();
    }

    static ChannelAddress address(PacketReceiver receiver) {
        return receiver.address;
    }
}
