/*
 * Holds a shared no-op policy and finds the host of a config tree's root.
 */
package prirono;

public final class PacketNames {

    public static final Transformer2 DEFAULT_POLICY = new NoopPolicy(true);

    public static String findRootName(final ConfigNode n) {
        ConfigNode parent = n;
        // Climbs getParent until it reaches null; the root gives its host only if it is an
        // IntercomAddress, otherwise null.
        for (;;) {
            final ConfigNode child = parent;
            parent = child.getParent();
            if (parent == null) {
                return child instanceof IntercomAddress ? ((IntercomAddress) child).host : null;
            }
        }
    }

}
