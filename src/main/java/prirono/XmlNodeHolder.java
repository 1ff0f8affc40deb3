/*
 * Wraps one XML node as a routing source whose only item is a ServerOptions built from that node,
 * the containing host and the two flags.
 */
package prirono;

import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;

public class XmlNodeHolder implements RoutingSource {

    private final XmlNode node;

    final ServerOptions handler;

    XmlNodeHolder(final XmlNode n, final HostPort2 containingHost, final boolean needsRestart, final boolean includeErrorNodes) {
        node = n;
        handler = new ServerOptions(n, containingHost, needsRestart, includeErrorNodes);
    }

    @Override
    public ProtocolOptions[] getItems() {
        // Builds a new one-element array on each call, always holding the same handler.
        return new ProtocolOptions[] { handler };
    }

    @Override
    public AbstractXmlNode getSettings() {
        return getXmlNode();
    }

    public XmlNode getXmlNode() {
        return node;
    }

}
