/*
 * Runnable that hands its EventTarget array to ListenerUtil.closeArrayDefault each time it runs.
 */
package prirono;

public class BatchRunner implements Runnable
{
  final SliceScheduler owner;
  private final EventTarget[] jobs;

  public void run()
  {
    ListenerUtil.closeArrayDefault(this.jobs);
  }

  BatchRunner(SliceScheduler owner, EventTarget[] jobs) {
    this.owner = owner;
    this.jobs = jobs;
  }
}
