/*
 * Connect handler for a SessionHost socket: it closes the multiplexer, then calls its start4, in
 * that order.
 */
package prirono.client.android.dalvik;

import prirono.XmlChannelMultiplexer;

public class SessionRunner implements Runnable {
  @Override
  public void run() {
    session.close();
    session.start4();
  }

  SessionRunner(final SessionHost host, final XmlChannelMultiplexer session) {
    this.host = host;
    this.session = session;
  }

  final SessionHost host;
  private final XmlChannelMultiplexer session;
}
