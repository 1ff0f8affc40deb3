package prirono;

public class ConnectCheckTask
  implements Runnable
{
  final StreamOpener owner;

  ConnectCheckTask(final StreamOpener owner)
  {
    this.owner = owner;
  }

  @Override
  public void
    run()
  {
    // Does nothing once done. If the current request is still pending it calls isClosed with
    // 40001, otherwise it continues with connectHelper.
    if (owner.isReady())
    {
      // Nothing to do once done.
    }
    else if (StreamOpener.currentRequest(owner).isDone() == false)
    {
      StreamOpener.isClosed(owner,40001);
    }
    else
    {
      StreamOpener.connectHelper(owner);
    }
  }
}
