package prirono;

public class StatsUpdateTask implements Runnable {

  public void run()
  {
    // This is valid only in phase 2. A last start of -1 means nothing is recorded or updated.
    if (owner.getPhase() != 2) {
      Preconditions.checkArgumentMessage(false,"{%]1ye" + (owner.getPhase()));
    }
    final long now = owner.readWorkClock();
    if (owner.getLastStart() != -1) {
      owner.getWorkTime().add(now - owner.getLastStart());
      owner.getWorkInterval().record(now - owner.getLastEnd());
      owner.setLastStart(now);
    }
  }

  StatsUpdateTask(final IdleTimeTracker tracker) { owner = tracker; }

  final IdleTimeTracker owner;
  }
