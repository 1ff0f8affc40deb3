/*
 * Runs the wrapped task only when the owner's rejects check returns true for it.
 */
package prirono;

public class GuardedRunnable implements Runnable {
  final Program owner;
  private final ScheduledTask task;

  GuardedRunnable(Program owner, ScheduledTask task) {
    this.owner = owner;
    this.task = task;
  }

  public void run() {
    if (this.owner.rejects(this.task)) {
      this.task.run();
    }
  }
}
