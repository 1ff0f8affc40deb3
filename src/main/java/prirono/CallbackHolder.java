package prirono;

/**
 * An entry of a {@link RequestQueue}: a queued {@link ResultFuture} with the callback that starts
 * its work. Once the request has finished, the entry leaves the queue and lets the next one start.
 */
public final class CallbackHolder implements Runnable
{
  private final RequestQueue queue;
  private final ResultFuture request;
  private final Runnable callback;

  CallbackHolder(RequestQueue queue,ResultFuture request,Runnable callback)
  {
    this.queue = queue;
    this.request = request;
    this.callback = callback;
  }

  /**
   * Runs the callback; the entry is told when the request has finished.
   */
  void start()
  {
    request.submit(this);
    callback.run();
  }

  /**
   * Stops the request to make room; the entry stays counted until the request has finished.
   */
  void stop()
  {
    request.close();
  }

  /**
   * Called once the request has finished: the entry leaves every queue and waiting entries may
   * start.
   */
  public void run()
  {
    synchronized (RequestQueue.lockOf(queue)) {
      RequestQueue.fetchQueueOf(queue).removeKey(this);
      RequestQueue.readyQueueOf(queue).removeKey(this);
      RequestQueue.doneQueueOf(queue).removeKey(this);
    }
    RequestQueue.drainFor(queue,null);
  }

  static ResultFuture requestOf(CallbackHolder holder)
  {
    return holder.request;
  }

  static ResultFuture getTarget(CallbackHolder holder)
  {
    return holder.request;
  }

  static Runnable getCallback(CallbackHolder holder)
  {
    return holder.callback;
  }

  /**
   * How long the request may run before it is looked at again, in ms.
   */
  private long timeout = 180000L;

  static long getTimeout(CallbackHolder holder)
  {
    return holder.timeout;
  }

  /**
   * The task that looks at the request again every 180000 ms, and the task that ran when the
   * callback was last started from it (null outside that call).
   */
  private final Runnable pending = new RequestRecheckTask(this);
  private Runnable running;

  static Runnable getPending(CallbackHolder holder)
  {
    return holder.pending;
  }

  static void setRunning(CallbackHolder holder,Runnable running)
  {
    holder.running = running;
  }
}
