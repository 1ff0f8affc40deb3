package prirono;

public class ChainedCompletionTask implements Runnable
{
  final ChainedRequest owner;
  private final ChainedRequest source;

  public void run()
  {
    // If the source is ready, the owner chains from the source's pending value. Otherwise the
    // owner is completed.
    if( this.source.hasEnded())
      ChainedRequest.assignFrom(this.owner, ChainedRequest.pendingOf(this.source));
    else
      ChainedRequest.completeOf(this.owner);
  }

  ChainedCompletionTask(ChainedRequest owner, ChainedRequest result) {
    this.owner = owner;
    this.source = result;
  }


}
