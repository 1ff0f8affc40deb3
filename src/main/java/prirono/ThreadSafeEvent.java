package prirono;

import prirono.util.EqualClosure;

public final class ThreadSafeEvent extends DelegatingHandler implements TaskQueue3,Tagged2,Acceptor2 {
  @Override
  public boolean accept(KeyedValue channel) {
    return ((Acceptor2) target).accept(channel);
  }


  private Program owner;
  private PeerFilter target;

  


  @Override
  public String toString() {
    return "EvtShutdownFromMT("+target+")";
  }

  @Override
  protected final EventTarget delegate() {
    return target;
  }

  @Override
  public boolean getRootKind() {
    return target.getRootKind();
  }

  /**
   * Each runnable is paired with its owner-wrapped form. Remove builds the pair the same way, so
   * both sides are constructed alike.
   */
  @Override
  public boolean submit(Runnable r) {
    return target.accepts(new EqualClosure(r,owner.wrap(r)));
  }

  @Override
  public boolean remove(Runnable runnable) {
    return target.rejects(new EqualClosure(runnable,owner.wrap(runnable)));
  }

  /**
   * Posts the connect job on proxy, but the returned event reports owner as its scheduler.
   */
  public static TaskQueue3 create(Program owner,Program proxy,ObjectCallback callback) {
     ShutdownOpenEvent event = new ShutdownOpenEvent(callback);
     proxy.submit(new ConnectJobTask(callback,proxy,event));
     return new ThreadSafeEvent(owner,event);
  }


  @Override
  public Program getScheduler() {
    return owner;
  }

  public ThreadSafeEvent(Program owner,PeerFilter target) {
    // Both owner and target are required. A null fails the argument check.
    if(owner==null || target==null) {
      Preconditions.checkArgumentMessage(false, "{%]Cjd");
    }
    this.owner=owner;
    this.target = target;
  }
}
