/*
 * Keeps a congestion window in tenths of a packet, so isReady needs at least 10. Data packets
 * passed to deliverAt grow the window by 20, 10 or 5 depending on state. onPacketLoss cuts it by
 * 10 once per episode and records minId; deliverAt leaves HALFING once minId reaches that id.
 * flush resets to 10 in SLOW_START. deliver turns whole units into credit stamped on the packet.
 * Log calls run only when options.authenticated is set.
 */
package prirono;

/** Tracks the congestion state of a channel.
 *
 * Any state         -> SLOW_START            on rtt timeout
 * Any other state   -> HALFING               on drop
 * HALFING           -> CONGESTION_AVOIDANCE  once minId reaches the id recorded at the drop
 */
public final class CongestionWindow
    implements PacketSink {

  private static final int SLOW_START = 0;
  private static final int CONGESTION_AVOIDANCE = 1;
  private static final int HALFING = 2;

  @Override
  public boolean onPacketLoss(int resends,
      long minId) {

    boolean decrease = false;
    if (options.authenticated) {
      Log2.log((Object) (options.name + "{%]Zce" + resends + "{%]TRg" + minId), 15, "{%]Y48");
    }
    // Only the first loss of an episode shrinks the window, so the return value is true just for
    // that call.
    if (state != HALFING) {
      //Do not re-decrease if already halfing
      window = Math.max(0, window - 10);
      setMode(HALFING, "packet dropped");
      recoverySeq = minId;
      decrease = true;
    }
    return (decrease);
  }

  @Override
  public void deliver(DataPacket packet) {
    // Moves whole units out of the window into credit, capped at maxDelayedAcks*4. For example,
    // window 35 with maxDelayedAcks 2 gives min(8, 3) = 3 units, leaving window 5. The credit
    // field is a byte, so its running total wraps past 127.
    int accept = Math.min(config.maxDelayedAcks * 4, window / 10);
    window -= accept * 10;
    credit += accept;
    packet.rcvExtra = credit;
    // A window still above 10 after the cap is cut to 5, below the isReady threshold.
    if (window > 10) {
      if (options.authenticated) {
        Log2.log((Object) ("{%]PLP" + window + "{%]dzd5{%]jbk10"),
                15, "{%]Y48");
      }
      window = 5;
    }
  }

  @Override
  public void flush() {
    window = 10;
    setMode(SLOW_START, "rtt timeout");
  }

  private void setMode(int state,
      String reason) {
    // Logs and changes state only on a real change, so repeated calls with the same state do
    // nothing.
    if (this.state != state) {
      if (options.authenticated) {
        Log2.log(
            (Object) (options.name
                + "{%]+q8"
                + stateName(this.state) + "{%]dzd"
                + stateName(state) + "{%]ZAW"
                + (reason == null ? "" : "{%]0xc" + reason)),
            15, "{%]Y48");
      }
      this.state = state;
    }
  }

  private static String stateName(int state) {
    switch (state) {
      case SLOW_START:
        return ("SLOW_START");
      case CONGESTION_AVOIDANCE:
        return ("CONGESTION_AVOIDANCE");
      case HALFING:
        return ("HALFING");
      default:
        return (null);
    }
  }

  @Override
  public void deliverAll(Object[] arr) {
  }

  private byte credit;
  private ConnectionOptions options;
  private ProtocolConfig config;
  private int window;
  private int state;
  private long recoverySeq;

  CongestionWindow(ConnectionOptions options,
      ProtocolConfig cConfig) {
    // Starting at 10 in SLOW_START makes isReady true straight away.
    state = SLOW_START;
    recoverySeq = -1;
    window = 10;
    credit = 0;
    this.options = options;
    this.config = cConfig;
  }

  @Override
  public void close() {
    if (state == CONGESTION_AVOIDANCE) {
      if (options.authenticated) {
        Log2.log((Object) (options.name + "{%]Q4H"), 15, "{%]Y48");
      }
      // Only CONGESTION_AVOIDANCE grows the window here.
      window += 10;
    }
  }

  @Override
  public void deliverAt(DataPacket packet,
      long minId,
      boolean atKey) {
    byte increase = 0;
    if (state == HALFING
            && minId >= recoverySeq) {
      setMode(CONGESTION_AVOIDANCE, null);
    }
    if (packet.hasData) {
      switch (state) {
        case SLOW_START:
          increase = 20;
          break;
        case CONGESTION_AVOIDANCE:
          increase = 10;
          break;
        case HALFING:
          increase = 5;
          break;
      }
    }
    window += increase;
  }

  @Override
  public boolean isReady() {
    return (window >= 10);
  }

}
