/*
 * Ready handler for the ClientHost server that starts the external client. With no bound port, it
 * reports the server through connectWith and logs. Otherwise it routes connections to a
 * SocketHandler, launches ./PrironoClient with the bound port and watches it with a
 * ProcessMonitor. A failed launch applies state 40029 and logs.
 */
package prirono.client.android.dalvik;

import java.io.File;
import java.io.IOException;

import prirono.Listener2;
import prirono.util.ProcessMonitor;

public class ClientLauncher implements Runnable {
  @Override
  public void run() {
    // Nothing happens once the host has ended.
    if (host.hasEnded()) {
      return;
    }

    if (!ClientHost.getServer(host).hasPort()) {
      ClientHost.connectWith(host, ClientHost.getServer(host), "Dalvik XML port binder");
      ClientHost.getLogReceiver(host).log("{%]Swi", "Couldn't find a port to bind to");
    } else {
      final Listener2 seam = ClientHost.getServer(host).getListener();

      // The handler is in place before the child process starts.
      seam.setHandler(new SocketHandler(this));

      ClientHost.handleSession(host, seam);

      final String binary = "./PrironoClient";
      // A listener bound to port 7140 would give "-dalvikport:7140".
      final String parameter = "-dalvikport:" + seam.getState().getRootAddress().getPort();
      final String[] commandline = { binary, parameter };

      Process process;

      try {
        // A null environment makes the child inherit this process's environment; the working
        // directory is the client directory.
        process = Runtime.getRuntime().exec(commandline, null, new File(ClientHost.getClientDir(host)));
      } catch (IOException ex) {
        ClientHost.applyStateOf(host, 40029);

        ClientHost.getLogReceiver(host).log("{%]Swi", "Error starting prirono client: " + ex.getMessage());

        return;
      }

      final long timeout = 15000;
      final ProcessMonitor monitor = new ProcessMonitor(host.timer, process, timeout, 2000);

      ClientHost.handleSession(host, monitor);
    }
  }

  static ClientHost getHost(ClientLauncher launcher) {
    return launcher.host;
  }

  ClientLauncher(final ClientHost host) {
    this.host = host;
  }

  final ClientHost host;
}
