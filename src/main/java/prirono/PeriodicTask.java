/*
 * When the scheduler is in progress, clears its scheduled flag, dispatches, drains pending work,
 * and calls onStart3 if activeCount() is negative.
 */
package prirono;

public class PeriodicTask
    implements Runnable {

  @Override
  public void run() {
    if (scheduler.isInProgress()) {
      TaskScheduler.setScheduledFlag(scheduler, false);
      TaskScheduler.dispatchOf(scheduler);
      TaskScheduler.drainPendingOf(scheduler);
      if (scheduler.activeCount() < 0) {
        scheduler.onStart3();
      }
    }
  }

  final TaskScheduler scheduler;

  PeriodicTask(TaskScheduler ssourceFinder) {
    scheduler = ssourceFinder;
  }

}
