package prirono;

/**
 * Registered on every request of {@link AbstractChannel#awaitAll}; runs the process task once all
 * of them have finished, whether they succeeded or failed.
 */
public class AllDoneTask implements Runnable
{
  final AbstractChannel owner;
  private final TaskQueue[] requests;
  private final Runnable processTask;
  private boolean fired = false;

  AllDoneTask(AbstractChannel owner, TaskQueue[] requests, Runnable processTask)
  {
    this.owner = owner;
    this.requests = requests;
    this.processTask = processTask;
  }

  public void run()
  {
    for (TaskQueue q : requests) {
      // A request that has neither failed nor succeeded is still running.
      if (!q.hasEnded() && !q.isConnected())
        return;
    }
    synchronized (this) {
      // Every request calls in once it finishes, but the process task runs only once.
      if (fired)
        return;
      fired = true;
    }
    processTask.run();
  }
}
