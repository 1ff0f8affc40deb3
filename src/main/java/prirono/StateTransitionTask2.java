package prirono;

public class StateTransitionTask2
    implements Runnable {

  final AbstractStream stream;

  StateTransitionTask2(AbstractStream stream) {
    this.stream = stream;
  }

  @Override
  public void run() {
    // Acts only in state 1 and moves to state 2 first, so a second run does nothing. Requires that
    // nothing is already scheduled.
    if (stream.state == 1) {
      stream.state = 2;
      Preconditions.checkState(!stream.scheduled);
      stream.pendingPos = stream.getScheduler().getTimerQueue().getCurrent().getPosition();
      stream.onSeek(stream.pendingPos);
      stream.getScheduler().enqueue(stream.lockTask);
    }
  }

}
