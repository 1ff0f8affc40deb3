package prirono;

public class TimeoutTask implements Runnable
{
  @Override
  public void run()
  {
    // Once the target sequence is reached, the queue is cancelled and nothing else happens.
    if (ConnectionManager2.stateOf(SessionCallback.getOwner(callback)).readySeq >= targetSequence) {
      queue.close();
      return;
    }
    // A closed state is left untouched.
    if (! ConnectionManager2.stateOf(SessionCallback.getOwner(callback)).configured) {
      long sequence = SessionCallback.getOwner(callback).nextSequence();
      Log2.log((Object) ("{%]JF7" + sequence + "{%]XoD" + targetSequence + "{%]H9A" + ConnectionManager2.stateOf(SessionCallback.getOwner(callback)).readySeq),15,"{%]24m");
      // The start sequence moves to a fresh sequence, which must be at least targetSequence.
      ConnectionManager2.setStartSeqOf(SessionCallback.getOwner(callback),sequence);
      Preconditions.checkState(ConnectionManager2.startSeqOf(SessionCallback.getOwner(callback)) >= targetSequence);
      // The state is replaced whole under the owner's lock: every field is copied except the last
      // two, which become true and null.
      synchronized (ConnectionManager2.lockOf(SessionCallback.getOwner(callback))) {
        ConnectionManager2.setStateOf(SessionCallback.getOwner(callback),new TargetState(
            ConnectionManager2.stateOf(SessionCallback.getOwner(callback)).target,ConnectionManager2.stateOf(SessionCallback.getOwner(callback)).readySeq,ConnectionManager2.stateOf(SessionCallback.getOwner(callback)).targetSeq,ConnectionManager2.stateOf(SessionCallback.getOwner(callback)).epochSeq,
            ConnectionManager2.stateOf(SessionCallback.getOwner(callback)).noTarget,true,null)
        );
      }
      // The tick task runs only after the new state is in place.
      ConnectionManager2.tickTaskOf(SessionCallback.getOwner(callback)).run();
    }
  }

  //--------------------------------------------------------------------------------------------
  
  final SessionCallback callback;
  
  private final long targetSequence;

  private final TaskQueue3 queue;

  //--------------------------------------------------------------------------------------------
  
  // Internal life cycle.
  
  TimeoutTask(SessionCallback callback,long targetSequence,TaskQueue3 queue)
  {
    this.callback = callback;
    this.targetSequence = targetSequence;
    this.queue = queue;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
