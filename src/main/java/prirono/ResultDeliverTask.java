package prirono;

/**
 * Passes the owner's current time to the callback.
 */

public class
  ResultDeliverTask
  implements
    Runnable
{
  final SocketSystem owner;

  private final Clock callback;

  ResultDeliverTask(
    final SocketSystem owner,
    final Clock callback)
  {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void
    run()
  {
    // The time is read when the task runs, not when it is created.
    callback.setPosition(owner.clock.getValue());
  }
}
