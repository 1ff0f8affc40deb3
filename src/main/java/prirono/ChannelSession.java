package prirono;

import prirono.util.RingBuffer;

/**
 * Channel keyed by port inside the parent session; every record carries four bytes beyond the
 * parent's own record.
 */
public final class ChannelSession extends FramedChannel
{
  final OctogramSession parent;
  final int sequence;
  boolean ready;
  final OctoPortAddress route;
  boolean linked;

  @Override
  protected int frameHash(RingBuffer buf, int sz, Object context)
  {
    // Fewer than 4 bytes leaves no room for the trailer, so checkArgument throws.
    Preconditions.checkArgument(sz >= 4);
    // The parent codec only sees sz - 4 bytes; the port short at sz - 2 is mixed into its hash.
    return OctoPortAddress.hash(parent.current.frameHash(buf, sz - 4, context), buf.getShortAt(sz - 2));
  }

  @Override
  public ChannelAddress getRequest() {
    return this.route;
  }

  @Override
  protected ChannelAddress parseRequest(RingBuffer buf, int sz, Object context) {
    Preconditions.checkArgument(sz >= 4);
    return new OctoPortAddress(buf.getShortAt(sz - 2), this.parent.current.parseRequest(buf, sz - 4, context));
  }

  @Override
  protected boolean matchesFrame(ChannelAddress msg, RingBuffer buf, int sz, Object context)
  {
    boolean r = false;
    if ((msg instanceof OctoPortAddress)) {
      OctoPortAddress address = (OctoPortAddress)msg;
      // sz is checked before getShortAt so no read falls before the record; messages that are not
      // OctoPortAddress never match.
      if ((sz >= 4) && (address.port == buf.getShortAt(sz - 2)) && (this.parent.current.matchesFrame(address.inner, buf, sz - 4, context)))
      {
        r = true;
      }
    }
    return r;
  }

  @Override
  public boolean write(PacketBuffer out, RingBuffer buf, int sz, ChannelAddress msg) {
    boolean r = false;
    if ((msg instanceof OctoPortAddress)) {
      OctoPortAddress address = (OctoPortAddress)msg;
      // Port is prepended first and sequence second, so the sequence ends up in front; skip(4)
      // afterwards moves past both again.
      buf.prependShort(address.port);
      buf.prependShort(this.sequence);
      r = this.parent.current.write(out, buf, sz, address.inner);
      buf.skip(4L);
    } else {
      Log2.log("{%]hoD" + getRequest() + "{%]dzd" + msg, 5, "{%]ZSx");
    }
    return r;
  }

  @Override
  public FramedChannel createChannel(Program scheduler, Listener dispatcher)
  {
    // Must run on the program thread.
    this.timer.ensureProgramThread();
    ChannelSession r;
    // A replacement is built only once this channel reports closed; otherwise null is returned.
    if (!isInProgress()) {
      Log2.log("{%]WEK" + this + "{%]Qk6" + getLabel(), 15, "{%]ZSx");
      r = null;
    }
    else
    {
      r = new ChannelSession(scheduler, this.route, this.parent, true);
      r.setHandler(dispatcher);
      // Cleared before failing so any later transform() skips removeChannel for the sequence the
      // new session has just claimed.
      this.linked = false;
      failWithCode(40036);
    }
    return r;
  }

  @Override
  protected Object transform(int id, Object k)
  {
    // ready is set at the end of the constructor, so calls made during construction skip the
    // thread check.
    if (this.ready)
      this.timer.ensureProgramThread();
    if (this.linked)
      this.parent.removeChannel(this.sequence, this);
    return super.transform(id, k);
  }

  @Override
  public ConfigNode getRouteInfo()
  {
    return getRequest();
  }

  @Override
  public int sizeFor(long id)
  {
    // 1000 is used while the parent has no current codec.
    return this.parent.current == null ? 1000 : this.parent.current.sizeFor(id);
  }

  ChannelSession(Program scheduler, OctoPortAddress route, OctogramSession parent, boolean create)
  {
    super(scheduler, route);
    this.route = route;
    this.parent = parent;
    this.sequence = route.port;
    // A created channel on a finished parent binds to the parent; otherwise registration failure
    // fails the channel with 40106.
    if ((create) && (parent.isFinished()))
      adoptResult((StateReader) parent, "dispatcher");
    else if (parent.addChannel(this.sequence, this, create))
      this.linked = true;
    else
      failWithCode(40106);
    this.ready = true;
  }
}
