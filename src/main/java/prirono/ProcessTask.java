/*
 * Runnable that calls StaggeredRequest.triggerFetch on its owner request when run.
 */
package prirono;

public class ProcessTask
  implements
    Runnable
{
  final StaggeredRequest owner;

  ProcessTask(
    final StaggeredRequest owner)
  {
    this.owner = owner;
  }

  @Override
  public void
    run()
  {
    StaggeredRequest.triggerFetch(owner);
  }
}
