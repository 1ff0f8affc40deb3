/*
 * Tracks which host names are claimed, in an ObjectHashMap guarded by a lock, and runs the
 * listeners after each acquire or release. acquire claims the given name or, if that is taken, a
 * variant built with the depth limiter's lower or upper domain, and returns the name it used.
 * release removes a claimed name. Listeners run outside the lock.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.DepthLimiter;
import prirono.util.EventSource;

public final class ReferenceTree
{
  private final Monitor lock = Monitor.monitorOf(this);
  private final ObjectHashMap tree = new ObjectHashMap();
  final TransferScheduler root = new TransferScheduler();
  private final DepthLimiter depthLimit = new DepthLimiter(1);
  
  public final EventSource listeners = new EventSource();
  
  /**
   * Each try stores streamId only if the key was free. If last is taken but its lower variant is
   * free, the lower variant is returned and now maps to streamId. The upper variant is built from
   * the lowered name. If all three names are taken, the original name is returned, though nothing
   * was stored for it.
   */
  public HostName findNode(ObjectHashMap map, HostName last, Object streamId)
  {
    HostName prev = last;
    
    // try the node itself, then a lower and an upper child, before giving up
    if (map.putIfAbsent(last, streamId) != null)
    {
      last = last.withDomain(this.depthLimit.lower());
      if (map.putIfAbsent(last, streamId) != null)
      {
        last = last.withDomain(this.depthLimit.upper());
        if (map.putIfAbsent(last, streamId) != null)
        {
          Log2.log((Object) new StringBuilder().append("{%]+HJ").append(this.depthLimit).toString(), 5, "{%]A6X");
          return prev;
        }
      }
    }
    return last;
  }
  
  public void release(HostName item)
  {
    synchronized (this.lock) {
      // Releasing a name that is not in the map is only logged.
      boolean found = this.tree.remove(item) != null;
      if (!found)
      {
        Log2.log((Object) new StringBuilder().append("{%]7+T").append(item).toString(), 5, "{%]A6X");
      }
    }
    this.listeners.run();
  }
  
  public HostName acquire(HostName item)
  {
		 synchronized (this.lock) {
			 item = findNode(this.tree, item, item);
		 }
    this.listeners.run();
    return item;
  }
}
