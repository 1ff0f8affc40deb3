package prirono;

import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.BinaryUtil;
import prirono.util.RingBuffer;

/**
 * Link between a local and remote address over a base channel. Once nextLink is set this link is
 * detached and forwards to the newest link in the chain.
 */
public final class PeerLink extends AbstractReader
  implements ResultHandler, PacketChannel, Listener, ContextProvider
{
  private boolean blocked = false;
  private final Runnable timerTask = new DsocketCompletedListener(this);
  private final DelayedTask wakeTask = new WakeTask(this,this);

  private final OctoStreamProtocol localAddr;

  private final OctoStreamProtocol remoteAddr;

  private final ScheduledTask onDone;
  private final SocketSystem manager;
  private final int status;
  private PeerLink nextLink;
  private ResultFuture dispatcher;
  private ByteBufferWriter writer;
  private PeerLinkTimer[] timers;
  private final RingBuffer buffer;
  private final PacketBuffer context;
  private final StreamBuffer endpoint;
  private final ChannelFactory transport;
  private final FramedChannel base;

  @Override
  public Listener asListener()
  {
    return this;
  }

  /**
   * Frames handed to this link come back to it on its own program.
   */
  @Override
  public Listener getKeyStore()
  {
    return this;
  }

  @Override
  public void bindHandler(ChannelHandler dispatcher)
  {
    if ((dispatcher instanceof ByteBufferWriter))
      this.writer = ((ByteBufferWriter)dispatcher);
  }

  private void attachTo(PeerLink parent)
  {
    // With no onDone this link takes over the base's handler and timer.
    if (this.onDone == null) {
      this.base.setHandler(this);
      this.base.setTimer(this.timerTask);
    }
    assertDetached();
    if (isInProgress()) {
      // When closed, timers armed on the parent are re-armed here before flushing.
      copyTimers(parent, this);
      flush2();
    }
  }

  void attachDispatcher(ResultFuture w)
  {
    // Only one dispatcher may be attached; a finished link completes it at once instead.
    Preconditions.checkArgument(this.dispatcher == null);
    if (isFinished())
      w.complete(this);
    else {
      w.attach((StatusListener2) this);
      this.dispatcher = w;
    }
  }

  @Override
  public boolean accept(Program scheduler, RingBuffer buf, Connector4 context)
  {
    boolean r = false;
    reset();
    if (this.onDone == null) {
      Log2.log("{%]cKS" + this, 5, "{%]lAT");
      applyState(40025);
    } else if ((isFinished()) || (this.base.isFinished())) {
      Log2.log("{%]oIz" + this, 15, "{%]lAT");
    } else if (this.nextLink != null) {
      Log2.log("{%]CCs" + this, 5, "{%]lAT");
    } else
    {
      // accept runs at most once: later calls hit one of the branches above.
      trace("{%]CwU");
      if (this.program == scheduler) {
        context.accept(buf, this);
        r = true;
      } else {
        // hand the link over to a copy running on the other scheduler
        this.nextLink = new PeerLink(this, scheduler);
        if (scheduler.submit(new PeerSendTask(this, context, buf)))
        {
          applyState(40036);
          r = true;
        } else {
          Log2.log("{%]WEK" + this + "{%]msy" + scheduler, 15, "{%]lAT");
          // On rejection nextLink is reset so this link keeps ownership.
          this.nextLink = null;
          this.endpoint.attach(this);
          applyState(40036);
        }
      }
    }
    return r;
  }

  @Override
  public final int readInto(ByteReader src, int timeout)
  {
    int n = 0;
    // Empty input or a zero timeout returns 0 without setting writeRequested.
    if ((isFinished()) || (src.isEmpty()) || (timeout == 0)) {
      return 0;
    }
    this.writeRequested = true;
    if (this.endpoint.hasData())
      n = this.endpoint.readInto(src, timeout);
    return n;
  }

  @Override
  public int write(byte[] b, int off, int cnt)
  {
    int n = 0;
    if ((isFinished()) || (cnt == 0))
      return 0;
    this.writeRequested = true;
    if (this.endpoint.hasData())
      n = this.endpoint.writeChunked(b, off, cnt);
    return n;
  }

  @Override
  protected void signalReady()
  {
    // A wake already pending covers this call.
    if (this.wakeTask.isScheduledActive())
      return;
    if (isFinished()) {
      return;
    }
    // Wakes only if some handler has something to act on.
    boolean trigger = ((this.readHandler != null) && (this.endpoint.isReady())) || ((this.writeHandler != null) && (this.endpoint.hasData())) || ((this.dispatcher != null) && (this.endpoint.hasSendRoom()));
    if (trigger)
      this.wakeTask.schedule();
  }

  private void assertDetached()
  {
    // checkArgument(false) always throws, naming both programs.
    if (this.nextLink != null)
      Preconditions.checkArgumentMessage(false, this + "{%]tVz" + this.program + "{%]HvK" + this.nextLink.program);
  }

  private void flush2()
  {
    assertDetached();
    int code = this.endpoint.getState();
    // A failure code from the endpoint ends the link; otherwise handlers are woken.
    if (StatusCodes.isShutdownCode(code))
      applyState(code);
    else
      signalReady();
  }

  @Override
  protected void onAfterRun()
  {
    // Endpoint still running and no successor: a finished base or status 10002 drops buffered
    // data; otherwise the endpoint is closed and, if still running, a copy on the manager's
    // scheduler finishes it.
    if ((this.nextLink == null) && (StatusCodes.isRunningCode(this.endpoint.getState())))
    {
      if ((this.base.isFinished()) || (this.status == 10002)) {
        this.endpoint.clear();
      } else {
        this.endpoint.close();
        this.endpoint.closeConnection();
        if (StatusCodes.isRunningCode(this.endpoint.getState())) {
          this.nextLink = new PeerLink(this, this.manager.scheduler);
          // A copy with no base keeps this link in charge and drops the data.
          if (this.nextLink.base == null) {
            Log2.log("{%]JLY" + this + "{%]SlZ" + this.base, 5, "{%]ZSx");
            this.endpoint.clear();
            this.nextLink = null;
          } else {
            this.manager.scheduler.submit(new PeerLinkHandoffTask(this));
          }
        }
      }
    }
    // The base is released only when no successor took it over.
    if (this.nextLink == null)
    {
      if (this.onDone != null)
        this.onDone.run();
      else {
        this.base.setHandler((Listener) null);
        this.base.close();
      }
    }
    signalReady();
    if (this.dispatcher != null) {
      this.dispatcher.complete(this);
      this.dispatcher = null;
    }
    releaseTimers();
  }

  private void releaseTimers() {
    for (int i = 0; i < this.timers.length; i++)
      if (this.timers[i] != null)
        this.program.cancel(this.timers[i]);
  }

  @Override
  public void sendPacket(BaseLocation location)
  {
    // With forwarding on, sending hops to the manager's scheduler when not already on it.
    if ((this.manager.config.sendDatagramsInOtherThread) && (this.program != this.manager.scheduler))
    {
      this.manager.scheduler.submit(new DatagramSendTask(this, location));
    }
    else
      sendOut(location);
  }

  private void sendOut(BaseLocation location)
  {
    // buffer is shared with any copy made by the private constructor.
    this.buffer.clear();
    this.base.writeHeader(this.buffer);
    this.transport.writePacket(location, this.buffer);
    this.base.write(this.context, this.buffer, 0, this.remoteAddr.transport);
  }

  static void sendFrom(PeerLink d, BaseLocation location)
  {
    d.sendOut(location);
  }

  @Override
  public void setTimerAfter(int id, int timeout)
  {
    if (timeout <= 0) {
      if ((id < this.timers.length) && (this.timers[id] != null)) {
        // Long.MAX_VALUE marks the slot disarmed; copyTimers skips such slots.
        this.timers[id].deadline = 9223372036854775807L;
        this.program.cancel(this.timers[id]);
      }
    }
    else armTimer(id, this.program.nowMillis() + timeout);
  }

  private void armTimer(int id, long timeout)
  {
    // No timers are armed once the endpoint reports failure.
    if (StatusCodes.isShutdownCode(this.endpoint.getState())) {
      Log2.log("{%]Jjx" + id + "{%]MTR", 5, "{%]lAT");
    }
    else {
      if (id >= this.timers.length) {
        // Grows to id + 2; id 12 with length 10 gives 14.
        PeerLinkTimer[] grown = new PeerLinkTimer[id + 2];
        System.arraycopy(this.timers, 0, grown, 0, this.timers.length);
        this.timers = grown;
      }
      PeerLinkTimer r = this.timers[id];
      if (r == null) {
        PeerLinkTimer[] timers = this.timers; r = new PeerLinkTimer(this, id);
        timers[id] = r;
      }
      Program scheduler = this.program;
      r.deadline = timeout;
      scheduler.scheduleAt(timeout, 0, r);
    }
  }

  private static void copyTimers(PeerLink source, PeerLink dest) {
    Preconditions.checkArgument(source.timers.length >= dest.timers.length);
    // Copies get an array of the source's length, so lengths must match.
    Preconditions.checkState(source.timers.length == dest.timers.length);
    for (int i = 0; i < dest.timers.length; i++) {
      if (source.timers[i] == null)
        continue;
      long to = source.timers[i].deadline;
      // Disarmed slots and slots the destination already holds are left alone.
      if ((to == 9223372036854775807L) || (dest.timers[i] != null))
        continue;
      dest.armTimer(i, to);
    }
  }

  void cancelTimer() {
    if (this.timerTask != null)
      this.base.cancel(this.timerTask);
  }

  @Override
  public int available()
  {
    int bytes = this.endpoint.getBlockSize();
    // A block size of 0 or below reports 1024.
    return bytes <= 0 ? 1024 : bytes;
  }

  @Override
  public int readLimited(RingBuffer b, int len)
  {
    if (isFinished())
      return -1;
    if (len > 0)
      this.readRequested = true;
    // blocked latches after readFrom returns -1; later reads return -1 without touching the
    // endpoint.
    if (this.blocked)
      return -1;
    int n = 0;
    if (this.endpoint.isReady()) {
      n = this.endpoint.readFrom(b, len);
      this.blocked |= n == -1;
    }
    return n;
  }

  @Override
  protected void onFinish() {
    this.endpoint.close();
  }

  @Override
  public Object getOption(int id, Object value)
  {
    return isFinished() ? null : this.endpoint.setAttribute(id, value);
  }

  @Override
  public boolean isReady2()
  {
    return this.onDone != null;
  }

  @Override
  public void handle(PooledFrame p)
  {
    if (this.nextLink != null) {
      // forward to the newest link in the replacement chain
      PeerLink d = this.nextLink;
      while (d.nextLink != null)
        d = d.nextLink;
      p.attach(d);
      return;
    }
    RingBuffer buf = p.getReceiveBuffer();
    // Frames other than the remote transport get a header-only reply when they carry data and are
    // recycled either way.
    if (!p.equals(this.remoteAddr.transport)) {
      if (!buf.isEmpty()) {
        if (this.manager.config.logEnabled) {
          Log2.log("{%]lyF" + p + "{%]7lK", null, 15, "{%]lAT");
        }
        buf.clear();
        this.base.writeHeader(buf);
        p.writeAll(buf);
      }
      p.recycle();
    } else if (buf.isEmpty()) {
      if (this.manager.config.logEnabled) {
        Log2.log("{%]Zec" + this, 15, "{%]lAT");
      }
      this.endpoint.clear();
      p.recycle();
      applyState(40024);
    } else if (StatusCodes.isShutdownCode(this.endpoint.getState())) {
      if (this.manager.config.logEnabled) {
        Log2.log("{%]lyF" + p + "{%]8na", 15, "{%]lAT");
      }
      buf.clear();
      p.writeAll(buf);
      p.recycle();
    } else {
      BaseLocation r;
      try {
        r = this.transport.readPacket(buf, HostPort2.DEFAULT_ADDRESS, HostPort2.DEFAULT_ADDRESS);
      }
      catch (LocatedException e)
      {
        if (this.manager.config.logEnabled) {
          Log2.log("{%]/0p" + this + "{%]Zce" + e, null, 15, "{%]lAT");
        }

        p.recycle();
        return;
      }

      p.recycle();
      this.endpoint.onPacket(r);

      flush2();
    }
  }

  @Override
  public final ContainerNode getLocal() {
    return this.localAddr;
  }

  @Override
  public final ContainerNode getRemote() {
    return this.remoteAddr;
  }

  /**
   * Takes data that came with the open as the remote's first packet. Returns the bytes used; 0
   * when there was nothing usable.
   */
  int feed(ByteReader input)
  {
    int before = input.length();
    if ((before == 0) || (isFinished()))
      return 0;
    try {
      this.endpoint.onPacket(this.transport.readPacket(input, HostPort2.DEFAULT_ADDRESS, HostPort2.DEFAULT_ADDRESS));
    }
    catch (LocatedException e)
    {
      Log2.log("feed " + this + ": " + e, null, 15, "{%]lAT");
      return 0;
    }
    flush2();
    return before - input.length();
  }

  /**
   * With nothing to feed, the endpoint sends what it has so the remote answers.
   */
  void poll()
  {
    flushEndpoint();
  }

  void queueSend(BaseLocation r) {
    this.endpoint.onPacket(r);
    flush2();
  }

  void flushEndpoint() {
    if (isInProgress())
      this.endpoint.flush();
  }

  @Override
  public long nowMillis() {
    return this.program.nowMillis();
  }

  @Override
  public String toString()
  {
    return (isFinished() ? "{%]1hd" : "") + "{%]Bhm" + this.localAddr + "{%]YVa" + this.remoteAddr;
  }

  @Override
  public Program getScheduler2()
  {
    return this.program;
  }

  static void flushOf(PeerLink d)
  {
    d.flush2();
  }

  static void attachChild(PeerLink peerLink, PeerLink d1) {
    peerLink.attachTo(d1);
  }

  static boolean acceptWith(PeerLink d, StateReader reason, String message)
  {
    return d.adoptResult(reason, message);
  }

  static ScheduledTask getLocalService(PeerLink d)
  {
    return d.onDone;
  }

  static Runnable getTimerTask(PeerLink d)
  {
    return d.timerTask;
  }

  static PeerLink getNextLink(PeerLink d)
  {
    return d.nextLink;
  }

  static StreamBuffer getEndpoint(PeerLink d)
  {
    return d.endpoint;
  }

  static ResultFuture getDispatcherOf(PeerLink d)
  {
    return d.dispatcher;
  }

  static FramedChannel getBaseOf(PeerLink d)
  {
    return d.base;
  }

  static void setDispatcherOf(PeerLink d, ResultFuture result)
  {
    d.dispatcher = result;
  }

  @Override
  public ConfigNode getRouteInfo()
  {
    return this.localAddr;
  }

  @Override
  protected Object transform(int id, Object k)
  {
    return super.transform(id, k);
  }

  PeerLink(FramedChannel parent, String name, OctoStreamProtocol local, OctoStreamProtocol remote, ScheduledTask task)
  {
    super(parent.timer);
    this.localAddr = local;
    this.remoteAddr = remote;
    this.onDone = task;
    this.manager = this.program.getConnectionContext().owner;
    this.status = 10005;
    // Ten timer slots to start; armTimer grows the array on demand.
    this.timers = new PeerLinkTimer[10];
    this.buffer = new RingBuffer();
    this.context = new PacketBuffer(null);
    ConnectionOptions options = new ConnectionOptions();
    options.setName("local:" + local + " remote:" + remote);
    // Payload limit is the channel's maximum payload minus the local transport header.
    this.endpoint = local.protocol.create(this, name, options, (short)(this.manager.getChannel().getMaxUdpPayload() - local.transport.getHeaderSize()));
    this.transport = local.protocol;
    // >>> 5 clears the top five bits, so the starting offset is non-negative and below 2^59.
    this.endpoint.advance(BinaryUtil.random.nextLong() >>> 5);
    this.base = parent;
  }

  /**
   * The copy shares endpoint, transport, buffer and context with p, takes a fresh timer array of
   * equal length, and records the endpoint status.
   */
  private PeerLink(PeerLink p, Program s) {
    super(s);
    this.onDone = p.onDone;
    this.endpoint = p.endpoint;
    this.transport = p.transport;
    this.localAddr = p.localAddr;
    this.remoteAddr = p.remoteAddr;
    this.manager = p.manager;
    this.buffer = p.buffer;
    this.context = p.context;
    this.timers = new PeerLinkTimer[p.timers.length];
    this.status = this.endpoint.getState();
    p.assertDetached();
    // The endpoint is compacted only when moving to another program.
    if (this.program != p.program)
      this.endpoint.compact();
    this.endpoint.attach(this);
    if (this.onDone != null)
    {
      this.base = p.base;
    }
    else if (p.base.timer == s)
    {
      this.base = p.base;
    }
    else {
      // A base not on s is recreated on s, under the holder's lock.
      LockHolder holder = new LockHolder(this);
      synchronized (holder) {
        this.base = p.base.createChannel(s, holder);
      }
    }
  }
}
