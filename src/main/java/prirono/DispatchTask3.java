package prirono;

public class DispatchTask3 implements Runnable {

  public void run()
  {
    (owner).assignRoute(null);
    // Registration happens only while the socket is open; finish runs either way.
    if ((owner.socketHandle).isOpen()) (owner.client.listeners).register((owner.socketHandle).getHandle(),owner);
    owner.finish();
  }

  DispatchTask3(final Connector3 j) { owner = j; }

  final Connector3 owner;
}
