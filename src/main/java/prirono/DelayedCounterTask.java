/*
 * Deferred release for KeepAliveManager: it drops the key from the owner's pending set, releases
 * it from one indexed counter, and refreshes the owner.
 */
package prirono;

public class DelayedCounterTask implements Runnable
{
	private final String key;
	final KeepAliveManager owner;
	private final int index;
	
	@Override
	public void run() {
		KeepAliveManager.getPendingKeys(this.owner).remove(this.key);
		// The counter must report more than zero for this key, otherwise the state check fails.
		Preconditions.checkState(KeepAliveManager.getCounters(this.owner)[this.index].release(this.key) > 0);
		KeepAliveManager.update(this.owner);
	}
	
	DelayedCounterTask(final KeepAliveManager owner, final String key, final int index) {
		super();
		this.owner = owner;
		this.key = key;
		this.index = index;
	}
}
