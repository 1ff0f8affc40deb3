/*
 * Represents one configuration node as a single-element address set whose behaviour is driven by
 * its attribute map keyed by NodeAttribute. Equality, compatibility, XML output and labels all
 * walk that map with reverseIterator and filter each attribute by its flag bits (TRANSIENT,
 * CONFIG, RESTRICTED, PUBLIC, UNSAVABLE). Tree queries such as getRoot, hasWildcardPort and
 * combinedFlags climb through getParent and, at a node with no parent, descend into getChildren
 * instead. Subclasses supply the parent, the children, route cost, resolution, accepts, hashCode
 * and the XML layout through buildXml.
 */
package prirono;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.Comparison;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MapTable;
import prirono.util.Labeled;
import prirono.util.TextAppender;
import prirono.util.TextBuffer;
import prirono.util.TextPath;
import prirono.util.TextSource;
import prirono.util.xml.XmlSerializable;
import prirono.util.xml.XmlNode;

public abstract class ConfigNode extends AddressSet implements XmlSerializable, Labeled {

  /**
   * Writes whatever transform produces, then "/label" when a SERVER_ID label is set; toString and
   * describe2 both come through here.
   */
  public final TextAppender appendTo(final TextAppender buf) {
    transform(buf);
    final String label = getLabel();
    if (label != null) buf.appendChar('/').appendOrNull(label);
    return buf;
  }

  /**
   * Rejects when this node carries any PUBLIC attribute or the previous node carries any
   * RESTRICTED one. CONFIG attributes must match: the first loop compares this node's values
   * against previous, and the second catches CONFIG attributes that only previous has. For
   * example, priority 5 on both passes, while priority only on previous fails.
   */
  public final boolean isCompatible(final ConfigNode previous) {
    BidirectionalIterator it = attributes.reverseIterator();
    while (it.hasNext()) {
      final NodeAttribute attr = (NodeAttribute)it.next();
      if ((attr.flags & NodeAttribute.PUBLIC) != 0) return false;
      if ((attr.flags & NodeAttribute.CONFIG) != 0 && !it.currentValue().equals(previous.getAttribute(attr))) return false;
    }
    it = previous.attributes.reverseIterator();
    while (it.hasNext()) {
      final NodeAttribute attr = (NodeAttribute)it.next();
      if ((attr.flags & NodeAttribute.RESTRICTED) != 0) return false;
      if ((attr.flags & NodeAttribute.CONFIG) != 0 && !attributes.containsKey(attr)) return false;  
    }
    return true;
  }

  public abstract ConfigNode getParent();

  /**
   * Hook run when the node is attached to its user; nodes need nothing by default.
   */
  public void onAttach() {}
  
  public abstract int getRouteCost();

  /**
   * Climbs parents to the top; a parentless node with children restarts from its first child's
   * root. The node itself is returned only when it has no parent and no children.
   */
  public final ConfigNode getRoot()
  {
    ConfigNode node = this;
    for (;;) {
      final ConfigNode p = node.getParent();
      if (p == null) {
        final ConfigNode[] children = node.getChildren();
        if (children == null || children.length == 0) break;
        return children[0].getRoot();
      }
      node = p;
    }
    return node;
  }

  public abstract ConfigNode resolve(Transformer2 resolver);

  // true if the parent, or else any child, reports true
  public boolean hasWildcardPort()
  {
    final ConfigNode parent = getParent();
    if (parent != null) return parent.hasWildcardPort();
    // With no parent, the answer comes from the children; a node without children reports false
    // unless a subclass overrides this.
    final ConfigNode[] children = getChildren();
    if (children != null) {
      final int length = children.length;
      for (int i = 0;i < length;i++) {
        if (children[i].hasWildcardPort()) return true;
      }
    }
    return false;
  }

  public final XmlNode toXml()
  {
    // Nodes that have a SERVER_ID use the superclass XML; all others are written from their own
    // attributes.
    return attributes.containsKey(NodeAttribute.SERVER_ID) ? super.toXml() : attributesToXml();
    }

  /**
   * After the subclass accepts the type, non-TRANSIENT attributes are compared in both directions,
   * so SERVER_ID, LOCATION and PNET never affect equality.
   */
  public final boolean equals(final Object other)
  {
    if (this == other) return true;
    if (!(accepts(other))) return false;
    final ConfigNode third = (ConfigNode)other;
    BidirectionalIterator it = attributes.reverseIterator();
    while (it.hasNext()) {
      final NodeAttribute attr = (NodeAttribute)it.next();
      if ((attr.flags & NodeAttribute.TRANSIENT) != 0) continue;
      if (!it.currentValue().equals(third.getAttribute(attr))) return false;
    }
    it = third.attributes.reverseIterator();
    while (it.hasNext()) {
      final NodeAttribute attr = (NodeAttribute)it.next();
      if ((attr.flags & NodeAttribute.TRANSIENT) != 0) continue;
      if (!attributes.containsKey(attr)) return false;
    }
    return true;
  }

  /**
   * At a parentless node the children's flags are ORed together, so an empty children array gives
   * 0.
   */
  public int combinedFlags()
  {
    final ConfigNode parent = getParent();
    if (parent != null) return parent.combinedFlags();
    final ConfigNode[] children = getChildren();
    if (children == null) Preconditions.checkArgumentMessage(false, "{%]WVA" + getClass());
    int flags = 0;
    final int length = children.length;
    for (int i = 0;i < length;i++) {
      flags |= children[i].combinedFlags();
    }
    return flags;
  }

  public final Object getAttribute(final NodeAttribute attr) { return attributes.transform(attr); }

  /**
   * Only PUBLIC attributes are copied, keyed by name, with values formatted by toString.
   */
  protected final void collectAttributes(final MapTable table) {
    for (BidirectionalIterator it = attributes.reverseIterator();it.hasNext();) {
      final NodeAttribute attr = (NodeAttribute)it.next();
      if ((attr.flags & NodeAttribute.PUBLIC) != 0) table.put(attr.name, attr.format(it.currentValue()));
    }
  }

  public void writeXml(final ConfigNode parent, final XmlNode tag)
  {
    tag.addChild(attributesToXml());
  }

  protected abstract XmlNode buildXml(ObjectHashMap subNodes);

  /**
   * UNSAVABLE attributes are skipped, so SERVER_ID and LOCATION never reach the map that buildXml
   * receives.
   */
  public final XmlNode attributesToXml()
  {
    final ObjectHashMap subNodes = new ObjectHashMap();
    for (BidirectionalIterator it = attributes.reverseIterator();it.hasNext();) {
      final NodeAttribute attr = (NodeAttribute)it.next();
      if ((attr.flags & NodeAttribute.UNSAVABLE) != 0) continue;
      subNodes.put(attr.name, attr.format(it.currentValue()));
    }
    return buildXml(subNodes);
  }

  /**
   * The root answers DEFAULT_ADDRESS unless a subclass overrides this; every other node defers to
   * its root.
   */
  public HostPort2 getRootAddress() {
    final ConfigNode root = getRoot();
    return root == this ? HostPort2.DEFAULT_ADDRESS : root.getRootAddress();
  }

  public final IpAddress getRootIp() { return getRootAddress().getAddress(); }

  protected abstract boolean accepts(Object obj);

  public abstract int hashCode();

  public final EntryListBase getRoutes() { return new SingleChannelProvider(this); }

  public final AddressSet expand(final NodeMapper mapper) {
    final AddressSet result = mapper.map(this);
    return result == null ? AddressSet.EMPTY : result;
  }

  public final String toString() { return appendTo(new TextBuffer()).toString(); }

  /**
   * Prefers the LOCATION attribute's source; without one, it builds a path from SERVER_ID, or from
   * the class when no id is set.
   */
  public final TextSource getSource() {
    final Labeled loc = (Labeled)getAttribute(NodeAttribute.LOCATION);
    if (loc != null) return loc.getSource();
    Object id = getAttribute(NodeAttribute.SERVER_ID);
    if (id == null) id = getClass();
    return new TextPath(id.toString());
  }

  /**
   * For example, id "a" with a location gives "a at " plus the location's label, and id "a"
   * without one gives "a as " plus toString.
   */
  public final String getLabel2() {
    final Object id = getAttribute(NodeAttribute.SERVER_ID);
    final Labeled loc = (Labeled)getAttribute(NodeAttribute.LOCATION);
    return id != null
      ? loc != null ? id.toString() + " at " + loc.getLabel2()
      : id.toString() + " as " + this
      : loc != null ? loc.getLabel2() : "Anonymous " + this;
  }

  /**
   * A null map is replaced by EMPTY2, so attributes is never null.
   */
  protected ConfigNode(final MapCollection attrs) { attributes = attrs == null ? MapCollection.EMPTY2 : attrs; }

  // a single node counts as one element
  public final int size() { return 1; }

  public final ConfigNode[] getElements() { return new ConfigNode[]{this}; }

  public final void copyElementsTo(final ConfigNode[] elements) { elements[0] = this; }

  public ConfigNode[] getChildren() { return null; }

  public static final Comparison DEFAULT = new PriorityComparator();

  public final MapCollection attributes;  // attribute values keyed by NodeAttribute

  public final String getLabel() { return (String)attributes.transform(NodeAttribute.SERVER_ID); }

  /**
   * Falls back to the root IP as text when no SERVER_ID is set.
   */
  public final String getValue() {
    final String result = (String)attributes.transform(NodeAttribute.SERVER_ID);
    return result == null ? String.valueOf(getRootIp()) : result;
  }

  public final String describe2() { return toString(); }
}
