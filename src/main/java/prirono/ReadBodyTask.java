package prirono;

class ReadBodyTask
  implements Runnable
{
  final DataReader target;
  
  @Override
  public void run()
  {
    DataReader.invokeReadBody(this.target);
  }
  
  ReadBodyTask(DataReader reader)
  {
    this.target = reader;
  }
}
