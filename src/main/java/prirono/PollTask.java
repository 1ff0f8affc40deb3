package prirono;

public class PollTask extends DelayedTask {
  final PeerSession owner;
  
  PollTask(PeerSession owner2,TaskQueue3 scheduler) {
    super(scheduler);
    owner = owner2;
  }

  /**
   * Keeps calling tryConnect while the session has state and each call returns true.
   */
  @Override
  protected void execute() {
    while(owner.isInProgress() && owner.drainWhile(false,!PeerSession.getSecondaryStream(owner).hasEnded()));
  }
  
}
