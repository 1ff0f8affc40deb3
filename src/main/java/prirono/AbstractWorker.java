/*
 * Runs a task scheduler's work on a thread of its own. Once the scheduler becomes ready, onReady
 * calls enter on this worker and, only if that succeeds, creates and starts a CallbackTask
 * carrying the worker's name. Package-level static helpers let other classes replace the thread
 * handle, pass values in through checkIn and offer a KeyedValue through adoptOutcome.
 */
package prirono;

/**
 * A {@link TaskScheduler2} that runs on its own {@link ManagedThread}.
 */
public abstract class AbstractWorker extends TaskScheduler2
{
  @Override
  public final String toString()
  {
    return "{%]XGc" + name;
  }

  //--------------------------------------------------------------------------------------------
  
  private ManagedThread handle;
  
  private String name;

  //--------------------------------------------------------------------------------------------

  static void setWorker(AbstractWorker worker, ManagedThread thread)
  {
    worker.handle = thread;
  }

  static void handleValue(AbstractWorker worker, Object value)
  {
    worker.checkIn(value);
  }

  static boolean canHandle(AbstractWorker worker, KeyedValue socket)
  {
    return worker.adoptOutcome(socket);
  }

  //--------------------------------------------------------------------------------------------

  // Internal life cycle.
  
  public AbstractWorker(Program context,String name)
  {
    super(context);
    this.name = name;
  }
  
  //--------------------------------------------------------------------------------------------
  
  protected abstract KeyedValue createHandler();

  @Override
  protected final void onReady()
  {
    // The thread is created only when enter accepts this worker; handle is assigned before start,
    // so it is already set when the thread begins.
    if (enter((Object) this)) {
      handle = new CallbackTask(this,name);
      handle.start();
    }
  }

  //--------------------------------------------------------------------------------------------
  
}
