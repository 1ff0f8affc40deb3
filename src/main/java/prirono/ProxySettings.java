/*
 * Direct, no-proxy configuration, always enabled. It holds an integer UDP mode and a map from pnet
 * name to IpAddress. It is built from a "noProxy" XML node or from a mode plus the socket system's
 * source addresses, and toXml writes it back in the same form. evaluate answers, per address,
 * whether to connect directly; a null answer means it should not.
 */
package prirono;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.CollectionCursor;
import prirono.util.LocatedException;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;

/**Proxy settings kept in a "noProxy" config node.
 */

public final class ProxySettings
    extends ProxyConfig {

  @Override
  public boolean isEnabled() {
    return (true);
  }

  @Override
  public String toString() {
    return (toXml().toString());
  }

  ProxySettings(AbstractXmlNode node)
      throws LocatedException {
    node.checkName("noProxy");
    // Mode 0 turns UDP off, both in allowsUdp and for UdpAddress in evaluate. Mode 2 selects the
    // 1464-byte payload, and any other value selects 1272.
    mode = XmlValues.getIntStrict(node, "udp");
    pnets = new ObjectHashMap();
    CollectionCursor nodes = node.getChildren("pnet").iterator();
    while (nodes.hasNext()) {
      AbstractXmlNode sn = (AbstractXmlNode) nodes.next();
      pnets.put(sn.requireAttribute("name"), XmlValues.getAddress(sn, "ip"));
    }
    // The hash is fixed once pnets is filled, so later map changes do not alter hashCode.
    hash = configHash();
    // With no manager, evaluate treats every IntercomAddress as direct.
    manager = null;
  }

  @Override
  public int getMaxUdpPayload() {
    return (mode == 2 ? 1464 : 1272);
  }

  @Override
  public boolean allowsUdp() {
    return (mode != 0);
  }

  private final int mode;
  private final int hash;
  private final ObjectHashMap pnets;
  private final SocketSystem manager;

  ProxySettings(int mode, SocketSystem manager) {
    this.mode = mode;
    // The socket system's own sourceAddresses map is referenced here, not rebuilt.
    this.pnets = manager.config.sourceAddresses;
    this.hash = configHash();
    this.manager = manager;
  }

  @Override
  public XmlNode toXml() {
    XmlNode out = new XmlNode("noProxy");
    out.setAttribute("udp", "" + mode);
    BidirectionalIterator j = pnets.last();
    while (j.hasNext()) {
      String name = (String) j.next();
      IpAddress h = (IpAddress) j.currentValue();
      XmlNode nod2 = new XmlNode("pnet");
      nod2.setAttribute("name", name);
      nod2.setAttribute("ip", h.toString());
      out.addChild(nod2);
    }
    return (out);
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public ConnectionType evaluate(ConfigNode hr) {
    ConnectionType tm = null;
    // the checks below apply to the topmost parent
    ConfigNode rootNode = hr;
    // Climbs parent links until getParent() is null; every check below looks at that root.
    for (;;) {
      ConfigNode parent = rootNode.getParent();
      if (parent == null) {
        break;
      }
      rootNode = parent;
    }
    Object pnetName = rootNode.getAttribute(NodeAttribute.PNET);
    // Roots without a pnet attribute qualify, as do roots whose pnet is one of the listed names.
    // Any other root yields null.
    if (pnetName == null
        || pnets.containsKey(pnetName)) {
      if (rootNode instanceof TcpEndpoint) {
        tm = ConnectionType.DIRECT;
      } else if (rootNode instanceof UdpAddress) {
        tm = mode == 0 ? null
                : ConnectionType.DIRECT;
      } else if (rootNode instanceof IntercomAddress) {
        // Since && binds tighter than ||, this reads as no manager, or an active session that
        // accepts the root's name.
        if (manager == null
            || manager.activeSession != null
            && manager.activeSession.accepts(PacketNames.findRootName(rootNode))) {
          tm = ConnectionType.DIRECT;
        }
      } else {
        // Node types not handled above go to evaluateAll.
        tm = evaluateAll(rootNode);
      }
    }
    return tm;
  }
}
