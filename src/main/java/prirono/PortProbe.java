/*
 * Probes four fixed UDP ports on one IP address. Each port gets a direct connection attempt, a
 * sized request packet and, hopefully, an XML reply. The first reply that parses and yields a
 * retry policy creates a ManagedSession, which is attached and started. pendingProbes counts
 * outstanding ports; each failed attempt and each first reply per port lowers it, and at zero or
 * below the runner moves to state 40001. The static accessors let helper tasks such as
 * ProbeTimeoutTask read and change this state.
 */
package prirono;

import prirono.util.ByteData;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;
import prirono.util.Runnables;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

public final class PortProbe extends SequentialTaskRunner implements ProtocolOptions {
  private final int[] probePorts;
  private final OctoPortAddress[] probeSockets;
  private final boolean[] portReady;
  private final FramedChannel[] probeTasks;
  private ManagedSession probeRunner;
  /**
   * Goes from 0 to 1 on the first connected attempt, so the retry task is scheduled only once.
   */
  private int attempts;
  /**
   * Starts at 4. While the ManagedSession's callback is pending, 1000 is added, which keeps the
   * count above zero until ProbeTimeoutTask removes it.
   */
  private int pendingProbes;
  private final Runnable retryTask;
  /**
   * Holds the latest parsed reply, replaced by each later reply that parses.
   */
  private XmlNode probeResult;
  /**
   * Payload size from pickPacketSize, or -1; it is passed to UdpRequest.sized.
   */
  private final int probeMode;
  /**
   * getRetryDelays exposes this table to other classes; only its first two entries are read here.
   */
  private static final int[] retryDelays = {0, 500, 1000, 2000};

  public PortProbe(Program scheduler, IpAddress ip) {
    super(scheduler);
    // Index order matters: hasOptionFlag maps codes 11 to 14 onto indices 0 to 3, and allPortsReady
    // checks exactly these four.
    this.probePorts = new int[]{554, 5060, 6970, 8247};
    this.probeSockets = new OctoPortAddress[this.probePorts.length];
    this.portReady = new boolean[this.probePorts.length];
    this.probeTasks = new FramedChannel[this.probePorts.length];
    this.pendingProbes = this.probePorts.length;
    this.retryTask = new BackoffTask(this);
    if (isDebug()) {
      Log2.log((Object) new StringBuilder("{%]+h+").append(ip).append("{%]ZAR").toString(), 15, "{%]pCM");
    }
    this.probeMode = pickPacketSize();
    for (int i = 0; i < this.probeSockets.length; i++) {
      this.probeSockets[i] = new OctoPortAddress(42, new PrefixedGram(-1, new UdpAddress(new HostPort2(ip, this.probePorts[i]))));
    }
    submit(new ErrorLogTask(this));
  }

  public int getFlags() {
    return this.probeRunner == null ? 0 : this.probeRunner.getFlags();
  }

  /**
   * Returns -1 unless a ProbedProxyConfig proxy is active with priority of at least 508. Otherwise it
   * returns the priority capped at 1464, e.g. 2000 gives 1464 and 600 gives 600.
   */
  private int pickPacketSize() {
    int i = -1;
    ProxyConfig proxyConfig = this.timer.getConnectionContext().getProxyConfig();
    // A ProbedProxyConfig that does not allow UDP also yields -1.
    if (!(proxyConfig instanceof ProbedProxyConfig) || !proxyConfig.allowsUdp()) {
      return -1;
    }
    int priority = proxyConfig.getMaxUdpPayload();
    if (priority < 508) {
      return -1;
    }
    i = Math.min(1464, priority);
    return i;
  }

  /**
   * Makes one attempt per socket, each submitted with this runner and given a ReplyTask holding
   * its index; the overall timeout is then 10 s.
   */
  protected void onStart() {
    for (int i = 0; i < this.probeSockets.length; i++) {
      ResultHandler4 attempt = this.probeSockets[i].createRequest(this.timer.getConnectionContext(), ConnectionType.DIRECT);
      submit(Runnables.toRunnable2(attempt, this));
      attempt.submit(new ReplyTask(this, attempt, i));
    }
    setTimeout(10000);
  }

  /**
   * A connected attempt keeps its channel and sends the probe; a failed attempt is logged and
   * counted off. If all four fail, pendingProbes reaches 0 with no session and the state becomes
   * 40001.
   */
  private void onAttemptResult(ResultHandler4 attempt, int i) {
    if (attempt.isConnected()) {
      if (this.attempts == 0) {
        this.attempts = 1;
        // retryDelays[1] - retryDelays[0] gives 500 - 0 = 500 ms.
        long delay = (long) (retryDelays[1] - retryDelays[0]);
        if (isDebug()) {
          Log2.log((Object) new StringBuilder("{%]pvX").append(delay).append("{%]aMQ").toString(), 15, "{%]pCM");
        }
        this.timer.schedule(delay, this.retryTask);
      }
      this.probeTasks[i] = attempt.getResult();
      startProbe(i);
      return;
    }
    Log2.log((Object) new StringBuilder("{%]Ykt").append(attempt.describe()).toString(), 10, "{%]pCM");
    this.pendingProbes--;
    if (this.pendingProbes <= 0) {
      applyState(40001);
    }
  }

  /**
   * The request size combines the socket's header size with probeMode. The PacketForwarder for
   * this index is installed before the header is written and the packet sent.
   */
  private void startProbe(int i) {
    UdpRequest request = UdpRequest.sized(this.timer.getContext().getVersion(), this.probeSockets[i].getHeaderSize(), this.probeMode);
    this.probeTasks[i].setHandler(new PacketForwarder(this, i));
    RingBuffer packet = request.toBuffer();
    this.probeTasks[i].writeHeader(packet);
    this.probeTasks[i].writeWith(packet, this.probeSockets[i]);
    if (isDebug()) {
      Log2.log((Object) new StringBuilder("{%]bGY").append(i).append("{%]TE3").append(request).toString(), 15, "{%]pCM");
    }
  }

  private void onReply(PooledFrame frame, int i) {
    // A port that already replied is ignored, so a repeated reply cannot lower pendingProbes
    // twice.
    if (this.portReady[i]) {
      if (isDebug()) {
        Log2.log((Object) new StringBuilder("{%]CVd").append(this.probePorts[i]).append("{%]3kL").toString(), 15, "{%]pCM");
        return;
      }
      return;
    }
    ByteData receiveBuffer = frame.getReceiveBuffer();
    try {
      // On a parse error the port stays unready and the count is unchanged.
      this.probeResult = XmlParser.parseBuffer(receiveBuffer);
    } catch (LocatedException e) {
      Log2.log(e, "{%]gvA", 12, "{%]pCM");
      return;
    }
    // Only the first usable reply builds the session, using the replying port's socket. If
    // building fails, probeRunner stays null and a later reply tries again, while probeResult
    // still keeps this reply.
    if (this.probeRunner == null) {
      try {
        this.probeRunner = new ManagedSession(this.timer, this.probeSockets[i], RetryPolicy.fromXml(this.probeResult), this.timer.getContext().getVersion());
      } catch (LocatedException e) {
        Log2.log(e, "{%]bWr", 12, "{%]pCM");
        return;
      }
      // Worked count: 4 pending and three attempts fail, leaving 1; the fourth port's reply adds
      // 1000 and then subtracts 1, leaving 1000. The state changes only after ProbeTimeoutTask
      // subtracts 1000.
      this.pendingProbes += 1000;
      attach(this.probeRunner);
      this.probeRunner.setCallback(new ProbeTimeoutTask(this));
      this.probeRunner.start();
      // The timeout is extended to 15 s once the session starts.
      setTimeout(15000);
    }
    if (isDebug()) {
      Log2.log((Object) new StringBuilder("{%]AZ8").append(this.probePorts[i]).toString(), 15, "{%]pCM");
    }
    this.portReady[i] = true;
    this.pendingProbes--;
    if (this.pendingProbes <= 0) {
      applyState(40001);
    }
  }

  /**
   * True when the session is active and at least one port has replied.
   */
  public boolean isEnabled() {
    if (this.probeRunner == null || !this.probeRunner.isActive()) {
      return false;
    }
    for (boolean ready : this.portReady) {
      if (ready) {
        return true;
      }
    }
    return false;
  }

  boolean allPortsReady() {
    // Stricter than isEnabled: the session must also be established, and all four ports must be
    // ready.
    if (this.probeRunner == null || !this.probeRunner.isEstablished() || !this.probeRunner.isActive()) {
      return false;
    }
    if (this.portReady[0] && this.portReady[1] && this.portReady[2] && this.portReady[3]) {
      return true;
    }
    return false;
  }

  /**
   * Codes outside 11 to 14 give false.
   */
  public boolean hasOptionFlag(int i) {
    if (this.probeRunner == null || !this.probeRunner.isActive()) {
      return false;
    }
    if (i == 11) {
      return this.portReady[0];
    }
    if (i == 12) {
      return this.portReady[1];
    }
    if (i == 13) {
      return this.portReady[2];
    }
    if (i == 14) {
      return this.portReady[3];
    }
    return false;
  }

  public XmlNode getProbeResult() {
    if (isDebug()) {
      Log2.log((Object) new StringBuilder("{%]R3S").append(this.probeResult).toString(), 15, "{%]pCM");
    }
    return this.probeResult;
  }

  private static final boolean isDebug() {
    return HttpConnector.isWarned();
  }

  /**
   * These static accessors let the helper tasks read and change private probe state;
   * ProbeTimeoutTask uses getPendingProbes, setPendingProbes and applyStateOf to release the 1000
   * hold.
   */
  static int[] getPorts(PortProbe probe) {
    return probe.probePorts;
  }

  static void onAttemptResult(PortProbe probe, ResultHandler4 attempt, int i) {
    probe.onAttemptResult(attempt, i);
  }

  static int getAttempts(PortProbe probe) {
    return probe.attempts;
  }

  static void setAttempts(PortProbe probe, int i) {
    probe.attempts = i;
  }

  static FramedChannel[] getProbeTasks(PortProbe probe) {
    return probe.probeTasks;
  }

  static int getPendingProbes(PortProbe probe) {
    return probe.pendingProbes;
  }

  static void setPendingProbes(PortProbe probe, int i) {
    probe.pendingProbes = i;
  }

  static boolean applyStateOf(PortProbe probe, int i) {
    return probe.applyState(i);
  }

  static Runnable getRetryTask(PortProbe probe) {
    return probe.retryTask;
  }

  static void scheduleAfter(PortProbe probe, long delay, Runnable runnable) {
    probe.timer.schedule(delay, runnable);
  }

  static ManagedSession getProbeRunner(PortProbe probe) {
    return probe.probeRunner;
  }

  static boolean[] getPortReady(PortProbe probe) {
    return probe.portReady;
  }

  static void onReply(PortProbe probe, PooledFrame frame, int i) {
    probe.onReply(frame, i);
  }

  static void startProbeStatic(PortProbe probe, int i) {
    probe.startProbe(i);
  }

  static int[] getRetryDelays() {
    return retryDelays;
  }

  static boolean isVerbose() {
    return isDebug();
  }

  /**
   * No request address is offered; this returns null.
   */
  public HostPort2 getRequest() {
    return null;
  }

  public AbstractXmlNode getXmlNode() {
    return getProbeResult();
  }
}
