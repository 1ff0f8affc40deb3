package prirono;

public class ServerStartTask implements Runnable {

  public void run()
  {
    // The UDP stats run before the active session is replaced and started.
    SocketManager2.runUdpStats(owner);
    (owner).activeSession = new IntercomHost(owner.scheduler, SocksConfig.getIntercom(owner.config));
    (owner).activeSession.start();
  }

  ServerStartTask(final SocketManager2 checker) { owner = checker; }

  final SocketManager2 owner;
}
