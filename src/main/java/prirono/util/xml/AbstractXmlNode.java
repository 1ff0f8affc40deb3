/*
 * Gives XML nodes their shared behaviour on top of four abstract accessors: name, attributes,
 * child list and text. Child lookups match by name, and the required and optional forms throw
 * LocatedException with the node as its location. Full serialization goes through XmlSerializer
 * with different flag sets. Name lookups intern the requested name and compare with ==, so a child
 * matches only when its getName returns the interned string. getLabel2 and getNode build error
 * labels: describe writes the start tag, plus an attribute name and the source when they are
 * known.
 */
package prirono.util.xml;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.Comparison;
import prirono.collections.util.Comparisons;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.IndexedCollection;
import prirono.collections.util.MapCollection;
import prirono.collections.util.ObjectDeque;
import prirono.collections.util.RingDeque;
import prirono.util.ArrayUtils;
import prirono.util.Labeled;
import prirono.util.LocatedException;
import prirono.util.TextAppender;
import prirono.util.TextBuffer;
import prirono.util.Transformer2;
import prirono.util.Utf8Writer;
import prirono.util.RingBuffer;
import prirono.util.TextSource;

/**
 * Base class of the XML node representations.
 */
public abstract class AbstractXmlNode implements XmlAttributed, Labeled, Transformer2 {

  public abstract String getName();

  public abstract MapCollection getAttributes();

  @Override
  public final String requireAttribute(final String name) throws LocatedException {
    // A missing attribute comes back as the null default, and that null is what triggers the
    // exception.
    final String toReturn = getAttribute(name, null);
    if (toReturn == null)
      throw new LocatedException(this, "A '" + name + "' attribute is required here");
    return toReturn;
  }

  public abstract IndexedCollection getChildList();

  public final AbstractXmlNode getSingleChild(final String tagName) throws LocatedException {
    final BaseCollection it = getChildren(tagName);
    // Both zero and several matches throw, and the message includes the actual count.
    if (it.size() != 1)
      throw new LocatedException(this,
              "This element should have exactly one child with name " + tagName + "; not " + it.size());
    return (AbstractXmlNode) it.firstKey();
  }

  public final ObjectDeque getChildren(final String name) {
    // A null name selects every child instead of matching by name.
    if (name == null) return new RingDeque(getChildList());
    ObjectDeque toReturn = new RingDeque(4);
    // Interning lets the loop compare by identity, so an equal but non-interned child name is not
    // matched.
    final String internedName = name.intern();
    final CollectionCursor children = getChildList().iterator();
    while (children.hasNext()) {
      final AbstractXmlNode child = (AbstractXmlNode) children.next();
      if (child.getName() == internedName)
        toReturn.add(child);
    }
    return toReturn;
  }

  public final AbstractXmlNode getOptionalChild(final String tagName, final AbstractXmlNode defaultNode) throws LocatedException {
    final BaseCollection it = getChildren(tagName);
    // No match returns defaultNode, exactly one match returns that child, and more than one
    // throws.
    if (it.size() != 0) {
      if (it.size() > 1)
        throw new LocatedException(this, "This element should have at most one child with name " + tagName);
      return (AbstractXmlNode) it.firstKey();
    }
    return defaultNode;
  }

  public final AbstractXmlNode findChild(final String tagName, final AbstractXmlNode defaultNode) {
    // Returns the first match in child order, and a null name never matches anything.
    if (tagName == null) return defaultNode;
    final String realName = tagName.intern();
    final CollectionCursor it = getChildList().iterator();
    while (it.hasNext()) {
      final AbstractXmlNode child = (AbstractXmlNode) it.next();
      if (child.getName() == realName)
        return child;
    }
    return defaultNode;
  }

  public final AbstractXmlNode getRequiredChild(final String name) throws LocatedException {
    // Unlike getSingleChild, this accepts duplicates and returns the first one.
    final AbstractXmlNode toReturn = findChild(name, null);
    if (toReturn == null) throw new LocatedException(this, "This element should have a child with name " + name);
    return toReturn;
  }

  /**
   * Drops the children named name and, unless child is null, appends child in their place. Only
   * nodes whose child list can change (an ObjectDeque) support this.
   */
  public AbstractXmlNode setNamedChild(final String name, final AbstractXmlNode child) {
    // The cast fails for child lists that are not ObjectDeque. The matches are collected into a
    // separate deque first, so removing them does not disturb iteration, and a null name removes
    // every child.
    final ObjectDeque children = (ObjectDeque) getChildList();
    final CollectionCursor it = getChildren(name).iterator();
    while (it.hasNext())
      children.removeKey(it.next());
    if (child != null) children.add(child);
    return this;
  }

  public final boolean hasChild(final String name) {
    // With a null name, only children whose getName returns null count as a match.
    final String internedName = (name != null) ? name.intern() : null;
    final CollectionCursor it = getChildList().iterator();
    while (it.hasNext()) {
      final AbstractXmlNode child = (AbstractXmlNode) it.next();
      if (child.getName() == internedName) return true;
    }
    return false;
  }

  public final int getChildCount() {
    return getChildList().size();
  }

  /**
   * Writes this node as UTF-8 into the given buffer.
   */
  public final void writeUtf8To(final RingBuffer locator) {
    writeTo(new Utf8Writer(locator));
    return;
  }

  /**
   * No-op by default. DelegatingNode forwards the call, and checkName calls it with false after a
   * successful match.
   */
  public void setFlag(final boolean isFinished) {
    return;
  }

  public final String toPrettyString() {
    // 16: collapse long runs of equally named children
    return toXmlString(16);
  }

  @Override
  public final String toString() {
    final TextBuffer buf = new TextBuffer();
    transform(buf);
    buf.trim();
    return buf.toString();
  }

  public final String toXml() {
    return writeTo(new TextBuffer()).toString();
  }

  public final String toXmlString(final int indent) {
    final TextBuffer str = new TextBuffer();
    writeTo(indent, str);
    str.trim();
    return str.toString();
  }

  private String describe(final String name) {
    final TextSource locator = getSource();
    final TextBuffer b = new TextBuffer();
    // Attributes are written only when there is no source or it is the unspecified stream.
    // Otherwise the label relies on the " at " source text to identify the node.
    writeStartTag(b, locator == null || locator == XmlParser.UNSPECIFIED_STREAM_NAME);
    if (name != null) {
      b.appendOrNull(" attribute '");
      b.appendOrNull(name);
      b.putChar('\'');
    }
    if (locator != null) b.appendOrNull(" at ").appendObject(locator);
    return b.toString();
  }

  public final TextAppender writeStartTag(final TextAppender out, final boolean writeAttributes) {
    out.appendChar('<').appendOrNull(getName());
    if (writeAttributes) {
      final MapCollection m = getAttributes();
      final String[] keys = new String[m.size()];
      m.copyKeys(keys);
      // Keys are sorted by their toString order, so the output does not depend on the map's
      // iteration order.
      ArrayUtils.sort(Comparisons.TO_STRING_ORDER, keys);
      for (int i = 0; i < keys.length; i++) {
        out.appendChar(' ');
        out.appendOrNull(keys[i]).appendChar('=');
        XmlEscaper.writeAttributeValue(out, (String) m.transform(keys[i]), false, null);
      }
    }
    // A childless element closes as "<name/>". An element with children gets only "<name>", and no
    // end tag is written here.
    if (getChildList().isEmpty())
      out.appendChar('/');
    out.appendChar('>');
    return out;
  }

  public final AbstractXmlNode getWrapper() {
    return DelegatingNode.wrap(this);
  }

  public final TextAppender writeTo(final TextAppender out) {
    // Flags 195 = 128+64+2+1: keeps the attribute order, leaves name-token values unquoted,
    // disables indentation and closes elements with "</>".
    new XmlSerializer(out, 195).print(this);
    return out;
  }

  public final TextAppender writeTo(final int indent, final TextAppender out) {
    new XmlSerializer(out, indent).print(this);
    return out;
  }

  @Override
  public final TextAppender transform(final TextAppender out) {
    // Flags 0: indentation on, attributes sorted, full end tags and "\n" line breaks.
    new XmlSerializer(out).print(this);
    return out;
  }

  @Override
  public final String getLabel2() {
    return describe(null);
  }

  public abstract String getText();

  static String describeAttribute(final AbstractXmlNode n, final String name) {
    return n.describe(name);
  }

  @Override
  public final Labeled getNode(final String name) {
    // A null name labels the node itself, and any other name gives a view labelling that
    // attribute.
    return (name == null) ? this : new AttributeView(this, name);
  }

  public CollectionCursor childIterator() {
    return getChildList().iterator();
  }

  public BidirectionalIterator attributeIterator() {
    return getAttributes().listIterator();
  }

  public final void checkName(final String name) throws LocatedException {
    // The identity test settles interned names cheaply, and equals covers the other names. A match
    // then calls setFlag(false).
    if (name != this.getName() && !name.equals(this.getName()))
      throw new LocatedException(this, "This should be a <" + name + "> node");
    setFlag(false);
    return;
  }

  public static final Comparison NODE_COMPARATOR = new NodeComparator();

}
