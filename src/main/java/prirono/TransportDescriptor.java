/*
 * Gives each route a short text key naming its transports, made unique across a route set.
 * createAll keys a lone route as c. For several routes, it joins tcp, http and udp by flag bits
 * and adds .pnet when that attribute exists. Any key shared by two or more routes gets its index
 * added in parentheses on each of them. toString returns the key.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.TextBuffer;

public final class TransportDescriptor {
    final int index;
    final ContainerNode route;
    final String key;

    /**
     * Used only for a single route, which needs no flags to tell it apart.
     */
    private TransportDescriptor(ContainerNode route) {
        index = 0;
        this.route = route;
        key = "c";
    }

    static TransportDescriptor[] createAll(ContainerNode[] routes) {
        TransportDescriptor[] descriptors = new TransportDescriptor[routes.length];
        // Zero routes go to the loop below and give an empty array.
        if (descriptors.length == 1)
            descriptors[0] = new TransportDescriptor(routes[0]);
        else {
            // Maps a key to the first descriptor that had it; after a clash, the entry is set to
            // null so that first one is renamed only once.
            ObjectHashMap seen = new ObjectHashMap();
            for (int i = 0; i < descriptors.length; i++) {
                TransportDescriptor descriptor = new TransportDescriptor(i, routes[i]);
                String key = descriptor.key;
                // Example with routes tcp, tcp, udp, tcp: the keys become tcp(0), tcp(1), udp and
                // tcp(3).
                if (seen.containsKey(key)) {
                    TransportDescriptor prior = (TransportDescriptor) seen.transform(key);
                    if (prior != null) {
                        descriptors[prior.index] = new TransportDescriptor(prior);
                        seen.put(key, null);
                    }
                    descriptor = new TransportDescriptor(descriptor);
                } else
                    seen.put(key, descriptor);
                descriptors[i] = descriptor;
            }
        }
        return descriptors;
    }

    /**
     * Carries base's index and key over to another route.
     */
    public TransportDescriptor(ContainerNode route, TransportDescriptor base) {
        index = base.index;
        this.route = route;
        key = base.key;
    }

    /**
     * Appends the index to base's key, as in tcp(1).
     */
    private TransportDescriptor(TransportDescriptor base) {
        index = base.index;
        route = base.route;
        key = new StringBuilder(String.valueOf(base.key)).append("(").append(index).append(")").toString();
    }

    private TransportDescriptor(int position, ContainerNode route) {
        index = position;
        this.route = route;
        TextBuffer tag = new TextBuffer();
        int flags = route.combinedFlags();
        // Names are appended with no separator, so flags 0x2 and 0x1 together give tcpudp.
        if ((flags & 0x2) != 0)
            tag.appendOrNull("tcp");
        if ((flags & 0x4) != 0)
            tag.appendOrNull("http");
        if ((flags & 0x1) != 0)
            tag.appendOrNull("udp");
        String pnet = (String) route.getAttribute(NodeAttribute.PNET);
        if (pnet != null)
            tag.appendChar('.').appendOrNull(pnet);
        key = tag.toString();
    }

    public String toString() {
        return key;
    }

}
