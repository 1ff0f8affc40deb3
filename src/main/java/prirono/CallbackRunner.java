/*
 * Runnable that applies the stored KeyedValue to the owner through WrapperChannel.attachSocket, or
 * calls handleNoSocket when that value is null, then hands the owner to the listener.
 */
package prirono;

public class CallbackRunner
  implements
    Runnable
{
  final WrapperChannel owner;

  private final KeyedValue task;

  private final ResultHandler4 listener;

  CallbackRunner(
    final WrapperChannel owner,
    final KeyedValue task,
    final ResultHandler4 listener)
  {
    this.owner = owner;
    this.task = task;
    this.listener = listener;
  }

  @Override
  public void
    run()
  {
    if (task != null)
    {
      WrapperChannel.attachSocket(owner, task);
    }
    else
    {
      owner.handleNoSocket();
    }

    listener.handleResult(owner);
  }
}
