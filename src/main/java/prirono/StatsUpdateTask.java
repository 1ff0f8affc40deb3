/*
 * Requires the tracker to be in phase 2. While a work period is open, that is when the last start
 * is not -1, it adds the time since the last start to the work time and records the time since the
 * last end.
 */
package prirono;

public class StatsUpdateTask implements Runnable {

  public void run()
  {
    if (IdleTimeTracker.getPhase(owner) != 2) {
      Preconditions.checkArgumentMessage(false,"{%]1ye" + (IdleTimeTracker.getPhase(owner)));
    }
    final long now = owner.readWorkClock();
    if (IdleTimeTracker.getLastStart(owner) != -1) {
      IdleTimeTracker.getWorkTime(owner).moveBy(now - IdleTimeTracker.getLastStart(owner));
      IdleTimeTracker.getWorkInterval(owner).setPosition(now - IdleTimeTracker.getLastEnd(owner));
      // Moving the start to now keeps the next run from counting the same time twice.
      IdleTimeTracker.setLastStart(owner, now);
    }
  }

  StatsUpdateTask(final IdleTimeTracker tracker) { owner = tracker; }

  final IdleTimeTracker owner;
  }
