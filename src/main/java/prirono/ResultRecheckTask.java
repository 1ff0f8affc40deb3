package prirono;

public class ResultRecheckTask implements Runnable
{
  final ResultHandler4 owner;
  private final FramedChannel request;

  ResultRecheckTask(ResultHandler4 owner, FramedChannel filename)
  {
    this.owner = owner;
    this.request = filename;
  }

  /**
   * Hands the stored result to the owner when run.
   */
  public void run()
  {
    this.owner.handleResult(this.request);
  }

}
