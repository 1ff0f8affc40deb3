/*
 * Each connect builds a fresh CongestionController. When arguments were given at construction, all
 * of them are delivered to it before it is returned.
 */
package prirono;

public class ArgsFactory implements CongestionControlFactory
{
  private final Object[] args;

  public PacketSink connect(ConnectionOptions options, ProtocolConfig config, TimeSource timeSource)
  {
    final CongestionController controller = new CongestionController(options, config, timeSource);
    if (this.args != null) {
      controller.deliverAll(this.args);
    }
    return controller;
  }

  ArgsFactory(Object[] args) {
    this.args = args;
  }


}
