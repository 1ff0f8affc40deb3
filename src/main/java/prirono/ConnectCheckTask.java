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
    // Does nothing once done. If the current request is still pending it calls terminate with
    // 40001, otherwise it continues with startConnect.
    if (owner.hasEnded())
    {
      // Nothing to do once done.
    }
    else if (StreamOpener.getResult(owner).hasEnded() == false)
    {
      StreamOpener.terminate(owner,40001);
    }
    else
    {
      StreamOpener.startConnect(owner);
    }
  }
}
