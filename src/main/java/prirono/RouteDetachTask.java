package prirono;

public class RouteDetachTask implements Runnable {

  public void run()
  {
    PeerLinkAcceptor.setRoute(owner, null);
    // Registration happens only while the socket is open; finish runs either way.
    if ((owner.channel).isInProgress()) (owner.manager.listeners).put((owner.channel).getRequest(),owner);
    PeerLinkAcceptor.invokeCloseIfUnused(owner);
  }

  RouteDetachTask(final PeerLinkAcceptor j) { owner = j; }

  final PeerLinkAcceptor owner;
}
