/*
 * Chooses the handler for each session type the client opens: "dalvik" gets a DalvikSession
 * sharing the host's timer and listeners, and any other type is logged and gets an ErrorSession.
 */
package prirono.client.android.dalvik;

import prirono.AbstractHandler;
import prirono.ResolverFactory;
import prirono.XmlSource;
import prirono.collections.util.MapCollection;

public class SessionFactory implements ResolverFactory {
  @Override
  public XmlSource create(final String type, final MapCollection session) {
    final AbstractHandler result;

    // Case-sensitive match; a null type throws NullPointerException.
    if (type.equals("dalvik")) {
      result = new DalvikSession(host, host.timer, SessionHost.getListeners(host));
    } else {
      SessionHost.getLogReceiver(host).log("{%]B4B", "Client is trying to open unknown session type: " + type);
      result = new ErrorSession(host, host.timer);
    }

    return result;
  }

  SessionFactory(final SessionHost host) {
    this.host = host;
  }

  final SessionHost host;
}
