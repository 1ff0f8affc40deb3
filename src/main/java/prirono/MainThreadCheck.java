package prirono;

public class MainThreadCheck
  implements Runnable
{
  final SliceScheduler owner;

  MainThreadCheck(SliceScheduler scheduler)
  {
    this.owner = scheduler;
  }

  @Override
  public void run() {
    // Logs the owner and its thread context when checkThread returns true for "main".
    if (Program.checkThread(SliceScheduler.getOwner(this.owner), SliceScheduler.getOwner(this.owner).threadContext, "main"))
      Log2.log(SliceScheduler.getOwner(this.owner) + "{%]7Ep" + SliceScheduler.getOwner(this.owner).threadContext.getLabel() + "{%]EL6" + SliceScheduler.getOwner(this.owner).threadContext + "{%]JOF", 15, "{%]H5i");
  }
}
