package prirono;

public class ChannelListener extends AbstractChannel implements ProtocolListener, Checkable {
   @Override
   public final void onEvent(SessionListener sessionListener) {
     this.receiver = sessionListener;
   }
   
   public final void setOwner(StreamFactory2 owner) {
     this.owner = owner;
   }

  /**
   * A peer handler that comes back to this listener is handled like any other.
   */
  @Override
  public void onResult(PeerHandler handler) {
    handle(handler);
  }

  /**
   * A finished handler is ignored. Otherwise it is rejected when the listener is shut down or has
   * no receiver, and only then passed on.
   */
  @Override
  public final void handle(PeerHandler prot) {
    if(!prot.hasEnded()) {
      if(isFinished()) {
        prot.onMessage("Listener has shut down");
      }
      else if(receiver==null) {
        prot.onMessage("No receiver object installed");
      } else {
        receiver.onResult(prot);
      }
    }
  }
  
  @Override
  public ConfigNode getRouteInfo() {
    return getOwner();
  }

  @Override
  public final boolean isReady6() {
    return isReceiverReady(receiver);
  }

  public final StreamFactory2 getOwner() {
    return owner;
  }

  /**
   * Whether sessions accepted here are client sessions: only when the owner is not a split factory.
   */
  public final boolean acceptsClientSessions() {
    return !(owner instanceof SplitStream);
  }

  /**
   * A reconfigured factory takes the place of the old owner.
   */
  public final void onReconfigured(SplitStream split) {
    setOwner(split);
  }

  private StreamFactory2 owner;
  protected SessionListener receiver;
  
  
  public ChannelListener(Program sched,StreamFactory2 owner) {
    super(sched);
    this.owner = owner;
  }
  
  /**
   * Builds a listener that fails at once with the given state and message. The message is logged
   * only when it is non-null.
   */
  public static ProtocolListener create(Program sched, StreamFactory2 parent, String message, int state) {
    if(message != null) {
      Log2.log((Object) ("{%]wtd"+parent+"{%]Zce"+message),12,"{%]ZSx");
    }
    ChannelListener closed = new ChannelListener(sched,parent);
    closed.failWithMessage(state,message);
    return closed;
  }

  /**
   * A receiver that does not implement Checkable, and also null, counts as not ready.
   */
  public static boolean isReceiverReady(SessionListener listener) {
    return (listener instanceof Checkable ? ((Checkable) listener).isReady6() : false);
  }

}
