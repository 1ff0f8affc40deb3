package prirono;

public class ResetListenerTask implements Runnable {

  public void run()
  {
    // Resets the owner's listener with null as a deferred task.
    owner.resetListener(null);
  }

  ResetListenerTask(final HttpBodyStream q) { owner = q; }

  final HttpBodyStream owner;
  }
