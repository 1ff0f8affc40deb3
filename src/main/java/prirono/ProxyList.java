/*
 * Routing source built from an XML settings node, holding one ServerOptions entry for each child.
 * Its settings are the first entry's non-null XML node.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.util.LocatedException;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;

public final class ProxyList implements RoutingSource
{
    private final ProtocolOptions[] entries;

    @Override
    public AbstractXmlNode getSettings() {
        AbstractXmlNode result;
        int i = 0;

        // Scans in order and returns the first non-null node; with no entries, or all nodes null,
        // the result is null.
        while (true) {
            if (i < entries.length) {
                if (entries[i].getXmlNode() != null) {
                    result = entries[i].getXmlNode();
                    break;
                }

                ++i;
                continue;
            }

            result = null;
            break;
        }

        return result;
    }

    ProxyList(final AbstractXmlNode settings)
        throws LocatedException {
        if (settings == null) {
            entries = new ProtocolOptions[0];
        } else {
            // Sized from the child count, so every slot is filled by the loop below.
            entries = new ProtocolOptions[settings.getChildList().size()];

            int index = 0;

            for (final CollectionCursor cursor = settings.getChildList().iterator(); cursor.hasNext(); ++index) {
                final XmlNode node = (XmlNode) cursor.next();
                // Each child becomes a ServerOptions built with the flag true; any
                // LocatedException propagates out of the constructor.
                entries[index] = new ServerOptions(node, true);
            }
        }
    }

    @Override
    public ProtocolOptions[] getItems() {
        // The internal array itself is returned, so callers share it.
        return entries;
    }

    ProxyList() {
        entries = new ProtocolOptions[0];
    }
}
