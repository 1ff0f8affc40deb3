/*
 * Entries move from fetchQueue to readyQueue when they are started, and from readyQueue to
 * doneQueue when they are stopped to make room; limit caps readyQueue plus doneQueue together.
 * enqueue adds an entry and calls drain. drain moves entries while holding the lock, but calls
 * start or stop only after releasing it, and repeats until no move is possible. CallbackHolder
 * reaches the queues and the lock through the static accessors and can trigger drainFor.
 */
package prirono;

/**
 * Limits the number of queued {@link ResultFuture}s that are started at the same time.
 */
public final class RequestQueue
{
  /**
   * Entries waiting to be started.
   */
  private final prirono.collections.util.RingDeque fetchQueue = new prirono.collections.util.RingDeque();
  
  /**
   * Entries that have been started.
   */
  private final prirono.collections.util.RingDeque readyQueue = new prirono.collections.util.RingDeque();
  
  /**
   * Entries that have been stopped to make room.
   */
  private final prirono.collections.util.RingDeque doneQueue = new prirono.collections.util.RingDeque();

  /**
   * Guards {@link #readyQueue}, {@link #fetchQueue} and {@link #doneQueue}.
   */
  private final Monitor lock = Monitor.monitorOf("{%]Do5");

  //--------------------------------------------------------------------------------------------
  
  private void drain(CallbackHolder added)
  {
    while (true) {
      CallbackHolder runThis = null, failThis = null;
      synchronized (lock) {
        if (! fetchQueue.isEmpty()) {
          // Stopped entries still take up room. For example, with limit 2, one entry in readyQueue
          // and one in doneQueue, no waiting entry can start.
          if (readyQueue.size() + doneQueue.size() < limit) {
            runThis = (CallbackHolder) fetchQueue.removeFirst();
            readyQueue.addLast(runThis);
          }
          else if (fetchQueue.size() - doneQueue.size() > 0 && ! readyQueue.isEmpty()) {
            failThis = (CallbackHolder) readyQueue.removeFirst();
            doneQueue.addLast(failThis);
          }
        }        
      }
      // start and stop run outside the synchronized block, so the lock is not held while they
      // execute.
      if (runThis != null) {
        // Starting the entry that was just added is not logged; starting any other waiting entry
        // is.
        if (added == runThis)
          added = null;
        else
          Log2.log((Object) ("{%]VRx" + CallbackHolder.requestOf(runThis)),15,"{%]E29");
        runThis.start();
      }
      else if (failThis != null)
        failThis.stop();
      else
        break;
    }
    // If added is still set, the new entry stayed waiting in fetchQueue, and that is logged.
    if (added != null)
      Log2.log((Object) ("{%]MiH" + CallbackHolder.requestOf(added)),15,"{%]E29");
  }
  
  //--------------------------------------------------------------------------------------------
  
  /**
   * Queues a {@link ResultFuture} and starts queued entries as far as {@link #limit} allows.
   */
  public void enqueue(ResultFuture request,Runnable context)
  {
    CallbackHolder item = new CallbackHolder(this,request,context);
    synchronized (lock) {
      fetchQueue.addLast(item);
    }
    drain(item);
  }
  
  //--------------------------------------------------------------------------------------------
  
  private int limit;

  //--------------------------------------------------------------------------------------------

  public RequestQueue(int limit)
  {
    this.limit = limit;
  }
  
  //--------------------------------------------------------------------------------------------

  static prirono.collections.util.RingDeque doneQueueOf(RequestQueue queue)
  {
    return queue.doneQueue;
  }

  static prirono.collections.util.RingDeque readyQueueOf(RequestQueue queue)
  {
    return queue.readyQueue;
  }

  static void drainFor(RequestQueue queue,CallbackHolder holder)
  {
    queue.drain(holder);
  }

  static Monitor lockOf(RequestQueue queue)
  {
    return queue.lock;
  }

  static prirono.collections.util.RingDeque fetchQueueOf(RequestQueue queue)
  {
    return queue.fetchQueue;
  }

  //--------------------------------------------------------------------------------------------

}
