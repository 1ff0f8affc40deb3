package prirono;

/**
 * A pooled system thread. It waits for a ManagedThread to be assigned, runs its task, marks it
 * sleeping and goes back to its registry to wait for the next one.
 */
final class WorkerThread extends Thread {
  private final ThreadRegistry registry;
  private final Object signal = new Object();
  private ManagedThread owner;
  private boolean finished;
  private long lastRunTime;

  WorkerThread(ThreadRegistry registry) {
    this.registry = registry;
    setDaemon(true);
  }

  /**
   * Hands the thread to owner. Fails when the thread already has an owner or has finished.
   */
  boolean assign(ManagedThread owner, String name) {
    synchronized (signal) {
      if (this.owner != null || finished)
        return false;
      this.owner = owner;
      setName(name);
      signal.notifyAll();
      return true;
    }
  }

  ManagedThread getOwner() {
    synchronized (signal) {
      return owner;
    }
  }

  /**
   * The thread being run now, or null while idle.
   */
  ManagedThread currentTask() {
    return getOwner();
  }

  long getLastRunTime() {
    return lastRunTime;
  }

  /**
   * Lets the thread end once it is idle.
   */
  void finishTask() {
    synchronized (signal) {
      finished = true;
      signal.notifyAll();
    }
  }

  @Override
  public void run() {
    while (true) {
      ManagedThread task;
      synchronized (signal) {
        while (owner == null && !finished) {
          try {
            signal.wait();
          } catch (InterruptedException e) {
            // keeps waiting; only finishTask ends an idle thread
          }
        }
        if (owner == null) {
          registry.release(this);
          return;
        }
        task = owner;
      }
      lastRunTime = System.currentTimeMillis();
      try {
        task.runTask();
      } catch (Throwable e) {
        task.reportError(e);
      }
      lastRunTime = System.currentTimeMillis();
      synchronized (signal) {
        owner = null;
      }
      task.markSleeping();
      registry.recycle(this);
    }
  }
}
