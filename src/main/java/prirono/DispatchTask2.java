package prirono;

public class DispatchTask2 implements Runnable
{
  final Attempt owner;
  private final Result request;

  DispatchTask2(Attempt owner, Result filename)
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
