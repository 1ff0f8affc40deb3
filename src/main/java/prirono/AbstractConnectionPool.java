/*
 * Keeps a pool of child senders, each linked to an entry from the connections map, and decides
 * when to request another connection and from which entry. tryDispatch and onChildError both pick
 * an entry with selectLeastLoaded and hand it to requestConnection, which marks the entry queued
 * and raises pendingCount. A later attachConnection clears that mark through cancelRequest, stamps
 * connectedAt and bumps addAttempts, which isOverLimit measures against the number of entries.
 * When no entry fits and nothing is connected, a retry task and an idle task are scheduled, and
 * onStart cancels both.
 */
package prirono;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.util.TextBuffer;

public abstract class AbstractConnectionPool extends TaskScheduler {
	/** Known entries to request connections from */
    protected final ObjectHashMap connections = new ObjectHashMap();
	/**
	 * Flipped on every request and passed to each entry's penalty, so consecutive selections score
	 * entries differently.
	 */
	boolean lastAddDirection;
	/**
	 * Requests made but not yet attached or cancelled; tryDispatch adds it to the active children,
	 * because pending requests are not children yet.
	 */
	private int pendingCount;
	private Runnable retryTask;
	private Runnable idleTask;
	
	/** Limit for connections */
	final int maxConnections;

	private boolean wantMore;
	/**
	 * Raised once per attachConnection; isOverLimit compares it against the size of the
	 * connections map.
	 */
	int addAttempts = 0;
	
	@Override
	protected final void onChildError(WindowedSender sender) {
		// A replacement is only tried with at least two known entries and while the attempt count
		// stays within the limit.
		if (connections.size() > 1 && !isOverLimit()) {
		
	        IdleTimer candidate = selectLeastLoaded(sender);
	
	        // An entry equal to the failing sender's own link is never used as its replacement.
	        if (candidate != null && candidate != sender.link) {
	            // Below the limit, a connection to the candidate is requested; at the limit, the
	            // failing sender is closed instead and nothing is requested.
	            if (childCount() < maxConnections) {
	                // Create new connection
	                requestConnection(candidate, "{%]v9X" + sender);
	            } else {
	                Log2.log((Object) ("{%]Xlf" + sender + "{%]YAB" + candidate), 100, name);
	
	                sender.close3();
	            }
	        }
		}
	}

	// Pick the entry to request a connection from, or null if none fits.
    private IdleTimer selectLeastLoaded(WindowedSender exclude) {
        IdleTimer result = null;
        // Set to 1 to restrict candidates to entries that no active child is using.
        int lowWatermarkValid = 0;
        
        switch (connections.size()) {
            case 0:
                // Do nothing
                break;
            case 1:
            {
                IdleTimer sole = (IdleTimer)connections.firstValue();
                // With a single entry, backoff and use limits are not checked; only unavailability
                // and a pending request rule it out.
                result = sole.isUnavailable() || sole.queued ? null : sole;
                break;
            }
            default:
            {
                long now = timer.nowMillis();
                
                BidirectionalIterator ob = connections.listIterator();
                int readyCount = 0;
                while (ob.hasNext()) {
                    IdleTimer entry = (IdleTimer) ob.nextValue();
                    // useCount is reset on every entry here and rebuilt below from the active
                    // children.
                    entry.useCount = 0;
                    
                    if (!entry.isUnavailable() && !entry.isBackingOff(now)) {
                    	readyCount++;
                    }
                }
                
                // Null is returned when every entry is unavailable or backing off.
                if (readyCount == 0) {
                	break;
                }
                
                // Count the entries already used by active children.
                WindowedSender[] children = activeChildren();
                int busyCount = 0;
                for (WindowedSender child : children) {
                    if (child != exclude) {
                        IdleTimer entry = (IdleTimer) child.link;
                        // busyCount counts distinct entries, since only the first child on an
                        // entry finds useCount at zero.
                        if (entry.useCount == 0) {
                        	busyCount++;
                        }
                        entry.useCount++;
                    }
                }
                
                // Prefer unused entries while few are in use
                if (busyCount < 3 && busyCount < readyCount) {
                    // Example: 2 busy entries and 4 ready gives 1, so only unused entries qualify;
                    // with 3 busy entries any entry below maxUses can be chosen.
                    lowWatermarkValid = 1;
                }
                
                // Select the entry with the highest score among those without a pending connection
                BidirectionalIterator ob2 = connections.listIterator();
                int bestLoad = Integer.MIN_VALUE;
                while (ob2.hasNext()) {
                    IdleTimer entry = (IdleTimer) ob2.nextValue();
                    
                    // attachConnection stamps connectedAt, so only entries still at zero are
                    // candidates.
                    if (entry.connectedAt == 0L 
                    		&& !entry.queued
                    		&& !entry.isUnavailable()
    						&& (lowWatermarkValid == 0 || entry.useCount == 0)
    						&& entry.useCount < entry.maxUses
    		        		) {
    		            int load = entry.score() - entry.penalty(lastAddDirection);
    		            
    					// bestLoad starts at the smallest int, so the first candidate is always
    					// taken, and with ">=" a tie goes to the entry reached later.
    					if (load >= bestLoad) {
                            result = entry;
                            bestLoad = load;
                        }
                    
                    }
                }
                
                break;
            }
        }
        return result;
    }

    @Override
    protected final boolean tryDispatch(boolean wantMore) {
    	this.wantMore = wantMore;
    	
        // Without wantMore, at most 2 connections are kept, counting pending requests.
        int limit = wantMore ? maxConnections : 2;
        
        // Pending requests are not among the active children yet
        int connectionCount = pendingCount + activeChildren().length;

        // Example: 1 pending and 1 active child with wantMore false gives 2 >= 2, so nothing
        // starts.
        if (connectionCount >= limit) {
        	return false;
        } else {
        	
        	boolean retry;
        	
            // Start a new one
            IdleTimer entry = selectLeastLoaded(null);
            if (entry != null) {
                // Finding an entry makes the scheduled retry unnecessary.
                if (retryTask != null) {
                    timer.cancel(retryTask);
                    retryTask = null;
                }
                retry = requestConnection(entry, "{%]Zqv" + connectionCount + "{%]ZAE" + limit);
            } else {
                retry = true; // No connections available yet
                // Only with no connections at all; the retry task is scheduled once, but the idle
                // task is scheduled again on each such call.
                if (connectionCount == 0) {
                    Log2.log((Object) "{%]kIA", 12, name);
                    if (retryTask == null) {
                    	retryTask = createTaskFor(40127);
                        timer.schedule(5100L, retryTask);
                    }
                    if (idleTask == null) idleTask = new NotifyTask(this);
                    timer.schedule(1000L, idleTask);
                }
            }
            
            return retry;
        }
    }

    final void attachConnection(IdleTimer entry, boolean isSuccess) {
        // On failure, the entry's queued mark and pendingCount are left as they are.
        if (isSuccess) {
            cancelRequest(entry);
        }
        Log2.log((Object) ("{%]Wjb" + entry + "{%]KJi" + this), 15, name);
        
        entry.connectedAt = timer.nowMillis();
        
        ++addAttempts;
        
        // Once over the limit with no children left, state 40100 is applied instead of another
        // tick.
        if (isOverLimit() && childCount()==0) {
            Log2.log((Object) ("{%]7o7" + this + "{%]rYD"), 12, name);
            applyState(40100);
        } else {
            requestTick();
        }  
    }
    
    // Release the entry when a child is dropped
	@Override
	protected final void removeChild(WindowedSender sender)
	{
		((IdleTimer)sender.link).release(sender);
		
		super.removeChild(sender);
	}

    /**
     * maxConnections bounds both tryDispatch and the replacement in onChildError.
     */
    protected AbstractConnectionPool(Program scheduler, int timeOut, int maxConnections, String name) {
		super(scheduler, timeOut, name);
		this.maxConnections = maxConnections;
	}
    
    @Override
    protected void onStart() {
        if (retryTask != null) {
            timer.cancel(retryTask);
            retryTask = null;
        }
        // idleTask is cancelled but kept, so tryDispatch reuses the same instance.
        if (idleTask != null) {
            timer.cancel(idleTask);
        }
        super.onStart();
    }
    
    /**
     * Request a connection to the given entry
     * @param entry entry to connect to - marked as queued until attached or cancelled
     * @return false if entry is null, otherwise true
     */
    private boolean requestConnection(IdleTimer entry, String reason) {
    	boolean result;
    	
    	// A null entry returns false without touching any state.
    	if (result = (entry!=null)) {
    		// An entry that already has a pending request fails this check.
    		Preconditions.checkState(entry.queued==false);
    		
    		TextBuffer frame = new TextBuffer();
    		frame.appendOrNull("Request connection to ").appendObject(entry).appendOrNull(reason);
    		dump(frame);
            Log2.log(frame, 100, name);
    		
    		entry.queued = true;
    		// cancelRequest undoes these two steps together.
    		pendingCount++;
    		entry.onRequested();

            // Alternate the flag used when scoring entries
    		lastAddDirection = !lastAddDirection;
        }
    	
    	return result;
    }
    
    /**
     * Cancel a pending connection request
     * @param entry entry the request was made for
     */
    final void cancelRequest(IdleTimer entry) {
        // The queued check stops a second cancel from lowering pendingCount twice.
        if (entry.queued) {
            pendingCount--;
            entry.queued = false;
        }
    }
    
    /**
     * True once more connection attempts were made than the known entries allow
     */
    private boolean isOverLimit() {
    	// Example: 3 entries allow 3 × 4 + 12 = 24 attempts, so the 25th makes this true.
    	return addAttempts > connections.size() * 4 + 12;
    }

    static boolean wantsMore(AbstractConnectionPool pool) {
        return pool.wantMore;
    }
}
