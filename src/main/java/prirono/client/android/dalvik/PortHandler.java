package prirono.client.android.dalvik;

import prirono.IntListener;

public class PortHandler implements IntListener {
  @Override
  public void onValue(final int port) {
    // Stores the port before running onPortReported, so that callback can already read it through
    // getOsaPort.
    ClientHost.setOsaPort(host, port);
    ClientHost.getOnPortReported(host).run();
  }

  PortHandler(final ClientHost host) {
    this.host = host;
  }

  final ClientHost host;
}
