package prirono;

/**
 * When run, unregisters the stored string from the handler.
 */
public class StringCallTask implements Runnable {
  @Override
  public void run() {
    handler.unregister(argument);
  }

  private final XmlChannelMultiplexer handler;
  private final String argument;

  StringCallTask(ControlChannel channel,XmlChannelMultiplexer handler,String argument) {
    target = channel;
    this.handler = handler;
    this.argument=argument;
  }
  final ControlChannel target;
}
