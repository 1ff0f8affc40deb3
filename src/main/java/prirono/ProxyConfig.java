/*
 * Base for proxy configurations whose identity is their XML form: equals compares toXml() results
 * with the node comparator, configHash hashes that XML, and parse builds the subclass named by the
 * root element. evaluateAll combines a node's children, each judged by the subclass's evaluate.
 */
package prirono;

import prirono.util.LocatedException;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlSerializable;
import prirono.util.xml.XmlNode;

public abstract class ProxyConfig implements XmlSerializable {
    @Override
    public abstract XmlNode toXml();

    public abstract ConnectionType evaluate(ConfigNode node);

    @Override
    public abstract int hashCode();

    public abstract boolean isEnabled();

    public abstract boolean allowsUdp();

    public abstract int getMaxUdpPayload();

    @Override
    public abstract String toString();

    /**
     * A leaf with combinedFlags exactly 1024 counts as direct; any other leaf is logged and yields
     * null. With children, all null gives null, all DIRECT gives DIRECT, and any mix, e.g.
     * [DIRECT, null], becomes a composite of the per-child results.
     */
    final ConnectionType evaluateAll(ConfigNode node) {
        ConfigNode[] children = node.getChildren();
        if (children == null) {
            if (node.combinedFlags() == 1024) {
                return ConnectionType.DIRECT;
            }
            Log2.log((Object) ("{%]iWn" + node), 12, "{%]jPS");
            return null;
        }
        ConnectionType[] results = new ConnectionType[children.length];
        boolean allDirect = true;
        boolean allNull = true;
        for (int i = 0; i < children.length; i++) {
            ConnectionType evaluate = evaluate(children[i]);
            results[i] = evaluate;
            if (evaluate != null) {
                allNull = false;
            }
            if (evaluate != ConnectionType.DIRECT) {
                allDirect = false;
            }
        }
        if (allNull) {
            return null;
        }
        if (allDirect) {
            return ConnectionType.DIRECT;
        }
        return new ConnectionType(results);
    }

    /**
     * The configuration in its indented XML form, for logs.
     */
    public final String describe() {
        return toXml().toPrettyString();
    }

    protected final int configHash() {
        return toXml().hashCode() ^ 0x1e739bbb;
    }

    /**
     * noProxy and proxyConfig are the only accepted roots; anything else throws with the node's
     * location.
     */
    public static final ProxyConfig parse(AbstractXmlNode node) throws LocatedException {
        if (node.getName() == "noProxy") {
            return new ProxySettings(node);
        }
        if (node.getName() == "proxyConfig") {
            return new ProbedProxyConfig(node);
        }
        throw new LocatedException(node, "Cannot parse the node <" + node.getName() + " ...> as a proxy configuration.");
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        if (!(obj instanceof ProxyConfig)) {
            return false;
        }
        if (XmlNode.NODE_COMPARATOR.compare(toXml(), ((ProxyConfig) obj).toXml()) == 0) {
            equal = true;
        }
        return equal;
    }
}
