package prirono;

public class PollerFailTask
  implements Runnable
{
  final PollingReader owner;

  PollerFailTask(final PollingReader owner)
  {
    this.owner = owner;
  }

  @Override
  public void
    run()
  {
    Log2.log((Object) ("{%]RN8" + PollingReader.getPoller(owner).getLabel()),10,"{%]kIw");
    // The owner's poller is passed as the dispatch reason.
    PollingReader.dispatch(owner,(StateReader)PollingReader.getPoller(owner));
  }
}
