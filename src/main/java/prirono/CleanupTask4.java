package prirono;

class CleanupTask4
  implements Runnable
{
  final DataReader target;
  
  @Override
  public void run()
  {
    DataReader.finish(this.target);
  }
  
  CleanupTask4(DataReader reader)
  {
    this.target = reader;
  }
}
