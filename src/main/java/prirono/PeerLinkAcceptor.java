package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

public final class PeerLinkAcceptor extends SequentialTaskRunner implements Listener, Runnable {

  private final HostPort2 hostInfo;
  final FramedChannel channel;
  final ConnectionContext context;
  final SocketSystem manager;

  @Override
  public void handle(PooledFrame frame) {
    // Frames from a remote that already has a link go straight to that link. All other frames are
    // treated as a new open request.
    PeerLink wfo = (PeerLink) pending.transform(frame);
    if(wfo != null) {
      wfo.handle(frame);
    } else {
      RingBuffer buffer = frame.getReceiveBuffer();
      // An empty frame carries nothing to answer, so it is only recycled.
      if(buffer.isEmpty()) {
        if(manager.config.logEnabled) {
          String msg = "{%]jn1"+frame+"{%]jep";
          Log2.logNoSpam(msg,15,"{%]lAT",msg);
        }
        frame.recycle();
      } else {
        // The route is read once into a local so that every check and the open below use the same
        // route, even if setRoute replaces it.
        PeerRoute l = state4;
        BaseLocation loc=null;
        String err;
        if(isShutdown()) {
          err="{%]/7h";
        }
        else if(l==null) {
          err="{%]QPi";
        }
        else if(l.settings!=null && !l.settings.compare(frame.getAddress(),hostInfo)) {
          err="{%]why";
        }
        else {
          try {
            loc = l.transport.readPacket(buffer.sliceAll(),null,null);
            if(loc.isValid()) {
              createPeerLink(l,frame,loc);
              return;
            } else {
              err="{%]XqE";
            }
          } catch (LocatedException h) {
            loc = null;
            err="{%]cd/"+h;
          }
        }
        if(manager.config.logEnabled) {
          String pc = "{%]lyF"+frame+"{%]Zce"+err;
          if(loc==null) {
            Log2.log(pc,null,15,"{%]lAT");
          } else {
            Log2.logNoSpam(loc,pc,15,"{%]lAT",pc);
          }
        }
        // Any refusal answers the sender with just the channel header, reusing the frame's buffer,
        // before the frame is recycled.
        buffer.clear();
        channel.writeHeader(buffer);
        // Return the frame
        frame.writeAll(buffer);
        frame.recycle();
      }
    }
  }

  @Override
  public void run() {
    PeerRoute l= state4;
    if(l!=null) {
      l.begin(channel,"octostreambase",channel.getRequest());
    }
    if(!channel.isInProgress()) {
      adoptResult((StateReader) channel,"octostreambase");
    }
  }

  private void closeIfUnused() {
    // Gives up only when no link is pending and no route is set. The channel is closed and
    // unregistered before failing with 40120.
    if(pending.isEmpty() && state4 == null) {
      if(manager.config.logEnabled) {
        Log2.log((Object) (this+"{%]pEO"),15,"{%]ZSx");
      }
      channel.close();
      manager.listeners.remove(channel.getRequest());
      this.applyState(40120);
    }
  }

  @Override
  public String toString() {
    return "{%]U2+"+channel.getRequest();
  }

  final ObjectHashMap pending = new ObjectHashMap();

  /**
   * The remote key is read before the frame is recycled. The link is stored under that key before
   * it sends, so later frames from that remote reach it.
   */
  private void createPeerLink(PeerRoute l, PooledFrame frame, BaseLocation loc) {
    ChannelAddress remote = frame.getKey();
    frame.recycle();
    OctoStreamProtocol endPoint = new OctoStreamProtocol(remote,l.transport,null);
    PeerLink wf = new PeerLink(channel,l.name,l.routeRequest,endPoint,context.config.scheduled(new PeerLinkCleanupTask(this,remote)));
    pending.put(remote,wf);
    wf.queueSend(loc);
    wf.accept(l.timer,null,l);
  }

  private PeerRoute state4;

  /**
   * True once the connector has ended: no new links are opened.
   */
  private boolean isShutdown() {
    return hasEnded();
  }

  private void dispatchState(PeerRoute route) {
    // Only the current route may be dispatched.
    Preconditions.checkState(route==state4);
    context.config.submit(new RouteDetachTask(this));
  }

  static Listener2 createRoute(OctoStreamProtocol parent,ConnectionContext ctx) {
     PeerRoute l =new PeerRoute(parent,ctx);
     ConnectionContext parentCtx = ctx.parent;
     parentCtx.config.submit(new FetchTask(parentCtx,parent,l));
     return l;
  }

  private PeerLinkAcceptor(ConnectionContext cont,ChannelAddress endpoints,PeerRoute meta) {
    super(cont.config);
    channel = endpoints.createConfigured(cont,this);
    hostInfo = channel.getRequest().getDescriptor();
    this.manager = cont.owner;

    this.context=cont;
    this.state4 = meta;
    channel.setConnectHandler((Runnable) this);
    channel.setWriteHandler((Runnable) this);
  }

  // Accessors used by the helper tasks
  static void setRoute(PeerLinkAcceptor connector,PeerRoute route) {
    connector.state4 = route;
  }

  PeerLinkAcceptor(ConnectionContext cont,ChannelAddress endpoints,PeerRoute meta,PeerLinkAcceptor ignored) {
    this(cont,endpoints,meta);
  }

  static void invokeCloseIfUnused(PeerLinkAcceptor connector) {
    connector.closeIfUnused();
  }

  static void invokeDispatchState(PeerLinkAcceptor connector,PeerRoute route) {
    connector.dispatchState(route);
  }
}
