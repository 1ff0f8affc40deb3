/*
 * Receives each connection accepted by the ClientHost server, and a null socket is logged and
 * dropped. Otherwise it builds a new SessionHost with the host's timer, network status service,
 * PortHandler, listener set and log receiver, attaches it to the host and starts it.
 */
package prirono.client.android.dalvik;

import prirono.Connector4;
import prirono.ChannelHandler;
import prirono.util.RingBuffer;

public class SocketHandler implements Connector4 {
  @Override
  public void accept(final RingBuffer addr, final ChannelHandler socket) {
    if (socket == null) {
      ClientHost.getLogReceiver(ClientLauncher.getHost(launcher)).log("{%]Swi", "Got null socket");
      return;
    }

    final SessionHost session = new SessionHost(
        ClientLauncher.getHost(launcher).timer,
        socket,
        ClientHost.getNetworkStatus(ClientLauncher.getHost(launcher)),
        ClientHost.getStatusHandler(ClientLauncher.getHost(launcher)),
        ClientHost.getListeners(ClientLauncher.getHost(launcher)),
        ClientHost.getLogReceiver(ClientLauncher.getHost(launcher)));

    ClientHost.attachSession(ClientLauncher.getHost(launcher), session);
    session.start();
  }

  SocketHandler(final ClientLauncher launcher) {
    this.launcher = launcher;
  }

  final ClientLauncher launcher;
}
