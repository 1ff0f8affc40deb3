package prirono;

public class SetSelectTargetTask
  implements
    Runnable
{
  final Relay owner;

  private final SelectorBase task;

  SetSelectTargetTask(
    final Relay owner,
    final SelectorBase task)
  {
    this.owner = owner;
    this.task = task;
  }

  @Override
  public void
    run()
  {
    // The check runs under the owner's lock. The task proceeds only if it is still current, and
    // wakeUp then runs outside the lock.
    synchronized (Relay.getOwner(owner).lock)
    {
      if (TcpSelector.getConnectTarget(Relay.getOwner(owner)) != task)
      {
        return;
      }

      TcpSelector.setSelectTarget(Relay.getOwner(owner), task);
    }

    task.wakeUp();
  }
}
