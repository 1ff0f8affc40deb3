/*
 * Timeout check for a proxy target sequence. If the owner's ready sequence has already reached
 * targetSequence, the task queue is closed and nothing else happens. Otherwise, if the state is
 * not yet configured, the task draws a new sequence number, records it as the start sequence,
 * replaces the state with an updated copy under the owner's lock, and runs the owner's tick task.
 */
package prirono;

public class TimeoutTask implements Runnable
{
  @Override
  public void run()
  {
    if (ProxyTargetManager.stateOf(SessionCallback.getOwner(callback)).readySeq >= targetSequence) {
      queue.close();
      return;
    }
    if (! ProxyTargetManager.stateOf(SessionCallback.getOwner(callback)).configured) {
      long sequence = SessionCallback.getOwner(callback).nextSequence();
      Log2.log((Object) ("{%]JF7" + sequence + "{%]XoD" + targetSequence + "{%]H9A" + ProxyTargetManager.stateOf(SessionCallback.getOwner(callback)).readySeq),15,"{%]24m");
      ProxyTargetManager.setStartSeqOf(SessionCallback.getOwner(callback),sequence);
      // The new start sequence must be at least targetSequence; otherwise checkState throws
      // IllegalStateException.
      Preconditions.checkState(ProxyTargetManager.startSeqOf(SessionCallback.getOwner(callback)) >= targetSequence);
      synchronized (ProxyTargetManager.lockOf(SessionCallback.getOwner(callback))) {
        // The replacement copies the current target and its readySeq, targetSeq, epochSeq and
        // noTarget values; the last two arguments become true and null.
        ProxyTargetManager.setStateOf(SessionCallback.getOwner(callback),new TargetState(
            ProxyTargetManager.stateOf(SessionCallback.getOwner(callback)).target,ProxyTargetManager.stateOf(SessionCallback.getOwner(callback)).readySeq,ProxyTargetManager.stateOf(SessionCallback.getOwner(callback)).targetSeq,ProxyTargetManager.stateOf(SessionCallback.getOwner(callback)).epochSeq,
            ProxyTargetManager.stateOf(SessionCallback.getOwner(callback)).noTarget,true,null)
        );
      }
      // The tick task runs only after the lock has been released.
      ProxyTargetManager.tickTaskOf(SessionCallback.getOwner(callback)).run();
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
