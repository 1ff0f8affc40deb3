/*
 * Exposes ProtocolOptions items and an XML settings node.
 */
package prirono;

import prirono.util.xml.AbstractXmlNode;

public interface RoutingSource {
    public ProtocolOptions[] getItems();

    public AbstractXmlNode getSettings();
}
