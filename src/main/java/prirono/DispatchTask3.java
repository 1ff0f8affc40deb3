package prirono;

public class DispatchTask3 implements Runnable {

  public void run()
  {
    Connector3.setRoute(owner, null);
    // Registration happens only while the socket is open; finish runs either way.
    if ((owner.channel).isInProgress()) (owner.manager.listeners).put((owner.channel).getRequest(),owner);
    Connector3.invokeCloseIfUnused(owner);
  }

  DispatchTask3(final Connector3 j) { owner = j; }

  final Connector3 owner;
}
