package prirono;

class RetryTask9 implements Runnable
{
  final SslConnection owner;

  @Override
  public void run()
  {
    StreamWriter read = new StreamWriter(SslHandshakeHandler.getTransport(SslConnection.getSession(this.owner)), SslConnection.getBuffer(this.owner));
    
    SslConnection.writeAll(this.owner, read, new ReleaseTask5(this), 10000);
  }
  
  RetryTask9(SslConnection connection)
  {
    this.owner = connection;
  }
  
  static SslConnection getOwner(RetryTask9 task) {
    return task.owner;
  }
}
