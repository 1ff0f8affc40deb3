package prirono;

/**
 * The "org" flow control: credit counting instead of a congestion window.
 */
public class ConnectionFactory implements CongestionControlFactory {
  ConnectionFactory() {
  }

  /**
   * Every call returns a new CreditAccumulator. The clock is not used.
   */
  public PacketSink connect(ConnectionOptions options, ProtocolConfig config, TimeSource clock) {
    return new CreditAccumulator(options, config);
  }
}
