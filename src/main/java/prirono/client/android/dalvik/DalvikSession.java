/*
 * Handles XML commands that the client sends on a dalvik session. An "open" command reports its
 * osaport through the host's port handler and may enable network events. When events are on, the
 * session subscribes to the status service and immediately sends the current status as an
 * "nwstatus" node. Later status changes reach newStatus and are queued on the timer as
 * NetworkStatusEvent tasks.
 */
package prirono.client.android.dalvik;

import prirono.AbstractHandler;
import prirono.Marker;
import prirono.Program;
import prirono.util.Listener;
import prirono.util.LocatedException;
import prirono.util.XmlValues;
import prirono.util.xml.XmlNode;

public final class DalvikSession extends AbstractHandler implements NetworkEventListener, Marker {
  /**
   * Registering here means every session built by SessionFactory joins the shared listener set.
   */
  public DalvikSession(final SessionHost host, final Program scheduler, final Listener listeners) {
    super(scheduler);

    this.host = host;

    listeners.register(new NetworkListenerAdapter(this));
  }

  protected XmlNode toXml(NetworkStatus status) {
    // For example, a status produces <e cmd="nwstatus" state=... detailedstate=... type=...
    // subtype=...>.
    final XmlNode root = new XmlNode("e");

    root.setAttribute(text_attr_cmd, text_cmd_nwstatus);
    root.setAttribute(text_attr_state, status.state);
    root.setAttribute(text_attr_detailed_sate, status.detailedstate);
    root.setAttribute(text_attr_type, status.type);
    root.setAttribute(text_attr_subtype, status.subtype);

    return root;
  }

  @Override
  protected void handleNode(final XmlNode node) throws LocatedException {
    // A missing cmd reads as "" and falls into the unknown-command branch.
    final String cmd = node.getAttribute(text_attr_cmd, "");

    if (text_cmd_open.equals(cmd)) {
      try {
      // osaport is required. A bad or missing value aborts the open before the port or the
      // sendNetworkEvents flag is set.
      final int osaPort = XmlValues.getIntStrict(node, "osaport");

      // This is the ClientHost's PortHandler, which stores the port and runs onPortReported.
      SessionHost.getPortHandler(host).onValue(osaPort);

      SessionHost.setSendNetworkEvents(host, XmlValues.getBooleanOr(node, "sendnwevents", false));
      } catch (LocatedException ex) {
        SessionHost.getLogReceiver(host).log("{%]B4B", "Error parsing open msg: " + node);

        return;
      }

      // The flag lives on SessionHost, so a later open overwrites what an earlier one set.
      if (SessionHost.wantsNetworkEvents(host)) {
        SessionHost.getStatusService(host).addListener(this);

        sendNode(toXml(SessionHost.getStatusService(host).getNetworkStatus()));
      }
    } else {
      SessionHost.getLogReceiver(host).log("{%]B4B", "Received unknown cmd: " + cmd);
    }
  }

  @Override
  public void newStatus(final NetworkStatus status) {
    // Nothing is queued after the session has ended.
    if (!hasEnded())
      timer.submit(new NetworkStatusEvent(this, status));
  }

  final SessionHost host;
  final static String text_cmd_open = "open";
  final static String text_cmd_nwstatus = "nwstatus";
  final static String text_attr_cmd = "cmd";
  final static String text_attr_state = "state";
  final static String text_attr_detailed_sate = "detailedstate";
  final static String text_attr_type = "type";
  final static String text_attr_subtype = "subtype";
}
