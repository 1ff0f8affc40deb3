package prirono;

public class ExpiryCheck implements Runnable {
  final ConnectionManager2 owner;
  private final long startTime;
  private final ForwardingChannel target;

  ExpiryCheck(ConnectionManager2 owner, long startTime, ForwardingChannel target) {
    this.owner = owner;
    this.startTime = startTime;
    this.target = target;
  }

  /**
   * Fires okOutcome only if the state is not done and changed after startTime; an equal
   * timestamp does not count.
   */
  public void run() {
    TargetState peerState = this.owner.currentState();
    if (!peerState.noTarget && peerState.epochSeq > this.startTime) {
      this.target.accept(TaskTypes.okOutcome);
    }
  }
}
