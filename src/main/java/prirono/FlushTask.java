package prirono;

/**
 * Flush task of an {@link HttpConnection}: wakes the connection's reader while request bodies
 * are buffered and the reader keeps taking them. Only one is pending at a time.
 */
public class FlushTask implements Runnable
{
  final HttpConnection owner;

  FlushTask(HttpConnection owner)
  {
    this.owner = owner;
  }

  public void run()
  {
    // Cleared first, so data arriving while the reader runs schedules a new flush.
    HttpConnection.setFlushScheduled(owner, false);
    while (HttpConnection.hasPendingData(owner) && owner.drainWhile(true, false))
    {
    }
  }
}
