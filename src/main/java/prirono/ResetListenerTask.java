package prirono;

public class ResetListenerTask implements Runnable, Stoppable {

  public void run()
  {
    // Resets the owner's listener with null as a deferred task.
    owner.resetListener(null);
  }

  /**
   * As the stream's first read handler: the first read signal clears it again.
   */
  public void onReadyToRead()
  {
    run();
  }

  ResetListenerTask(final HttpBodyStream q) { owner = q; }

  final HttpBodyStream owner;
  }
