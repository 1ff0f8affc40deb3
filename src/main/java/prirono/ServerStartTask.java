/*
 * Starts the owner's UDP statistics, then replaces the owner's active session with a new
 * IntercomHost and starts it.
 */
package prirono;

public class ServerStartTask implements Runnable {

  public void run()
  {
    SocketSystem.runUdpStats(owner);
    (owner).activeSession = new IntercomHost(owner.scheduler, SocksConfig.getIntercom(owner.config));
    (owner).activeSession.start();
  }

  ServerStartTask(final SocketSystem checker) { owner = checker; }

  final SocketSystem owner;
}
