/*
 * Creates a CongestionWindow from options and config; timeSource is ignored.
 */
package prirono;

public class SessionFactory implements CongestionControlFactory {
  SessionFactory() {
  }

  public PacketSink connect(ConnectionOptions options, ProtocolConfig config, TimeSource timeSource) {
    return new CongestionWindow(options, config);
  }
}
