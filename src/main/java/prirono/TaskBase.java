/*
 * Base for components tied to one Program, which getScheduler returns. Its factory methods wrap
 * this object in SendTask or IndexedTask runnables, always through createNamedTask or
 * createIndexedTask. dispatch submits work to a program and falls back to running it on the
 * caller's thread. checkProgramThread logs and reports any call made off the timer's thread.
 */
package prirono;

public abstract class
  TaskBase
  extends
    ResultBase
  implements
    EventSource
{
  public final Program timer;

  public
    TaskBase(
      final Program timer)
  {
    this.timer = timer;
  }

  /**
   * Creates an indexed task from the socket's size and value.
   */

  protected Runnable
    createRunnableFor(
      final KeyedValue task)
  {
    return createIndexedTask(task.getResultCode(), task.getValue2());
  }

  protected final Runnable
    createTask(
      final StateReader parameter,
      final String baseName)
  {
    return createNamedTask(parameter, baseName, null);
  }

  protected Runnable
    createTaskFor(
      final int valueIndex)
  {
    // The value comes from defaultValue for the same index.
    return createIndexedTask(valueIndex, defaultValue(valueIndex));
  }

  protected final Runnable
    createDefaultTask(
      final StateReader task)
  {
    // createDefaultTask is createNamedTask with this fixed name and no label suffix.
    return createNamedTask(task, "\ueecc", null);
  }

  protected final Runnable
    createNamedTask(
      final StateReader origin,
      final String name,
      final String labelSuffix)
  {
    return new SendTask(this, origin, name, labelSuffix);
  }

  protected final Runnable
    createIndexedTask(
      final int childIndex,
      final Object value)
  {
    return new IndexedTask(this, childIndex, value);
  }

  @Override
  public final Program
    getScheduler()
  {
    return timer;
  }

  /**
   * Submits the task to the given program, running it directly if it is not accepted.
   */

  public final void
    dispatch(
      final Program program,
      final ScheduledTask task)
  {
    // The adapter ties the task to this object; if the program refuses it, the task runs
    // synchronously on the calling thread.
    if (program.submit(new ScheduledTaskAdapter(this, task)) == false)
    {
      task.run();
    }
  }

  public final void
    checkProgramThread()
  {
    if (timer.isOnProgramThread() == false)
    {
      // Logs this object's description before reporting it to the timer.
      Log2.log(toString(), 5);
      timer.reportWrongThread(this);
    }
  }
}
