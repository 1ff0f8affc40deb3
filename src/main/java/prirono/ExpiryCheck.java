package prirono;

public class ExpiryCheck implements Runnable {
  final ProxyTargetManager owner;
  private final long knownEpoch;
  private final ForwardingChannel target;

  ExpiryCheck(ProxyTargetManager owner, long knownEpoch, ForwardingChannel target) {
    this.owner = owner;
    this.knownEpoch = knownEpoch;
    this.target = target;
  }

  /**
   * Fires okOutcome only if the state is not done and changed after knownEpoch; an equal
   * timestamp does not count.
   */
  public void run() {
    TargetState peerState = this.owner.currentState();
    if (!peerState.noTarget && peerState.epochSeq > this.knownEpoch) {
      this.target.accept(TaskTypes.okOutcome);
    }
  }
}
