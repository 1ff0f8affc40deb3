/*
 * A pooled request that times an exchange for an address key and caches timings in the owner's
 * pending7 map. The constructor takes any cached timing out of the map and, when found, sets
 * endOffset to now plus 1.5 times it, capped at 750. onAttach marks the request started and sets a
 * 5000 timeout; recordTiming stores the new timing and ends with 40125 or 40001. onAfterRun closes
 * the connection when connected and, unless the run connected, was cancelled, ended with 40125 or
 * has no key, caches a random timeout for the key.
 */
package prirono;

public abstract class TimedRequest extends PooledTask
{
    boolean started;
    final RetryingConnector owner;
    final String key;

    final void recordTiming(long begin, long rx, long tx, long tp)
    {
        // Example: begin 100, tx 150, rx 170, tp 300 gives (300-100)+(170-150) = 220.
        final int timing = (int)((tp-begin)+(rx-tx));
    	if(key != null)
    		owner.pending7.put(key, new Integer(timing));
        // Once started, a timing over 1000 or a closed session ends with 40125 without recording a
        // sample; before start the sample is always recorded.
        if(started)
        {
            if(timing > 1000 || owner.session.isClosed())
            {
                Log2.log((Object)("{%]arv"+key+"{%]fqn{%]Eyu"+timing), 15, "{%]GZg");
                applyState(40125);
                return;
            }
            else
                Log2.log((Object)(this+"{%]PBe"), 15, "{%]GZg");
        }
        Log2.log((Object)("{%]arv"+key+"{%]0/C"+begin+"{%]Khw"+TimestampedEntry.formatTime(rx)+"{%]rWY"+
            TimestampedEntry.formatTime(tx)+"{%]UML"+tp+"{%]ZAR"), 20, "{%]GZg");
        RetryingConnector.getFactory(owner).recordSample(begin, rx, tx, tp);
        applyState(40001);
    }

    TimedRequest(RetryingConnector r, ConfigNode addr, ConnectionType m){
    	super(RetryingConnector.getConnection(r));
    	owner = r;
    	this.key = addr.getLabel();
    	Integer timing = (Integer)r.pending7.remove(key);
    	if(timing == null)
    		Log2.log((Object)("{%]0BX"+addr.describe2()), 15, "{%]GZg");
	    else{
	    	// Example: a cached 300 gives 450, while 600 gives 900 and is capped to 750.
	    	final int retry = Math.min(timing.intValue()*3/2, 750);
	    	Log2.log((Object)("{%]Ex9"+addr.describe2()+"{%]NDh"+retry), 15, "{%]GZg");
	        endOffset = timer.now() + retry;
    	}
    }
    
    @Override
    protected final void onAfterRun()
    {
        if(isConnected() && RetryingConnector.getConnection(owner) != null)
            RetryingConnector.getConnection(owner).close();
        // Nothing is cached for a connected, cancelled or 40125 run, or when the key is null.
        if(isConnected() || isCancelled() || getStateCode() == 40125 || key == null)
            ;
        else{
            Log2.log((Object)("{%]BjX"+key+"{%]Zce"+getLabel()), 20, "{%]GZg");
            owner.pending7.put(key, TimeGetter.randomTimeout());
        }
    }

    @Override
    protected final void onAttach(SlotScheduler scheduler2)
    {
        started = true;
        RetryingConnector.addChildTo(owner, this);
        setTimeout(5000);
    }

    final long currentTime()
    {
        return RetryingConnector.getFactory(owner).timeSource.nowMillis();
    }
}
