package prirono;

class CleanupTask4
  implements Runnable
{
  final DataReader target;
  
  @Override
  public void run()
  {
    DataReader.invokeReadBody(this.target);
  }
  
  CleanupTask4(DataReader reader)
  {
    this.target = reader;
  }
}
