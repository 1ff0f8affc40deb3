package prirono;

public class SeekTransitionTask
    implements Runnable {

  final AbstractStream stream;

  SeekTransitionTask(AbstractStream stream) {
    this.stream = stream;
  }

  @Override
  public void run() {
    // Acts only in state 1 and moves to state 2 first, so a second run does nothing. Requires that
    // nothing is already scheduled.
    if (AbstractStream.stateOf(stream) == 1) {
      AbstractStream.setStateOf(stream, (short) 2);
      Preconditions.checkState(!AbstractStream.isStartedOf(stream));
      stream.pendingPos = stream.getScheduler().getConnectionContext().getCurrent().getPosition();
      stream.onSeek(stream.pendingPos);
      stream.getScheduler().enqueue(stream.lockTask);
    }
  }

}
