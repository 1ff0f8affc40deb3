package prirono;

public class DispatchTask2 implements Runnable
{
  final ResultHandler4 owner;
  private final AbstractChannel2 request;

  DispatchTask2(ResultHandler4 owner, AbstractChannel2 filename)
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
