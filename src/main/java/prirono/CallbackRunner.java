package prirono;

public class CallbackRunner
  implements
    Runnable
{
  final WrapperChannel owner;

  private final Socket task;

  private final Attempt listener;

  CallbackRunner(
    final WrapperChannel owner,
    final Socket task,
    final Attempt listener)
  {
    this.owner = owner;
    this.task = task;
    this.listener = listener;
  }

  /**
   * Attaches the socket if one was obtained, otherwise reports that there is none. The listener is
   * finished in both cases.
   */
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

    listener.finish(owner);
  }
}
