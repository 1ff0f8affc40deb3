package prirono;

class SslBufferWriteTask implements Runnable
{
  final SslConnection owner;

  @Override
  public void run()
  {
    StreamWriter read = new StreamWriter(SslHandshakeHandler.getTransport(SslConnection.getSession(this.owner)), SslConnection.getBuffer(this.owner));
    
    SslConnection.writeAll(this.owner, read, new SslCompleteTask(this), 10000);
  }
  
  SslBufferWriteTask(SslConnection connection)
  {
    this.owner = connection;
  }
  
  static SslConnection getOwner(SslBufferWriteTask task) {
    return task.owner;
  }
}
