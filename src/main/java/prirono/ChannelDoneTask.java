package prirono;

/**
 * Listens on the relay channel of an {@link HttpConnection}: when the relay ends, the connection
 * is closed with the relay's reason.
 */
public class ChannelDoneTask implements Runnable
{
  final HttpConnection owner;

  ChannelDoneTask(HttpConnection owner)
  {
    this.owner = owner;
  }

  public void run()
  {
    HttpConnection.closeWith(owner, (StateReader) HttpConnection.getChannel(owner));
  }
}
