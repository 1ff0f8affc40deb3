package prirono;

public class ProcessTask
  implements
    Runnable
{
  final TimedRequest2 owner;

  ProcessTask(
    final TimedRequest2 owner)
  {
    this.owner = owner;
  }

  @Override
  public void
    run()
  {
    // The fetch runs on whichever thread executes this task.
    TimedRequest2.triggerFetch(owner);
  }
}
