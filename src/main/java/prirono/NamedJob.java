/*
 * InlineExecutor built with a level and label that also acts as a CompositeListener; start does
 * nothing, and getScheduler returns the Program given at construction.
 */
package prirono;

public final class
  NamedJob
  extends
    InlineExecutor
  implements
    CompositeListener
{
  private final Program scheduler;

  public
    NamedJob(
      final Program scheduler,
      final int level,
      final Object label)
  {
    super(level, label);
    this.scheduler = scheduler;
  }

  @Override
  public final void
    start()
  {
  }

  @Override
  public final Program
    getScheduler()
  {
    return scheduler;
  }
}
