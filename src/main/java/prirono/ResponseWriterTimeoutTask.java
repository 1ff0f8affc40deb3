package prirono;

class ResponseWriterTimeoutTask implements Runnable
{
  final HttpResponseWriter owner;
  
  @Override
  public void run()
  {
    Log2.log((Object) new StringBuilder().append("{%]THg").append(this.owner).append("{%]50s").append(30000).append("{%]VoK").toString(), 10, "{%]kIw");
    this.owner.adoptOutcome(TaskTypes.timeoutOutcome);
  }
  
  ResponseWriterTimeoutTask(HttpResponseWriter writer)
  {
    this.owner = writer;
  }

}
