/*
 * Runnable that drains its WindowedSender at the sender's current elapsed value each time it runs.
 */
package prirono;

public class PendingCallback
        implements Runnable
{
  final WindowedSender owner;

  @Override
  public void run()
  {
    WindowedSender.drainAt(owner, WindowedSender.elapsedOf(owner));
  }

  PendingCallback(WindowedSender sender)
  {
    owner = sender;
  }
}
