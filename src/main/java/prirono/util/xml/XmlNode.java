/*
 * Mutable element node of a parsed XML tree. It holds a name kept interned, an attribute table, an
 * ordered child deque and the text position the node came from. Nodes are built through the
 * constructors and the chaining add and set methods. The static copy methods rebuild a node or
 * tree from any AbstractXmlNode, turning nodes that report text into TextNode instances. Attribute
 * lookups all go through the table's transform, and getChildList2 and getAttributes2 return the
 * node's own collections.
 */
package prirono.util.xml;

import prirono.Preconditions;
import prirono.collections.util.BaseCollection;
import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.IndexedCollection;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MapTable;
import prirono.collections.util.ObjectDeque;
import prirono.collections.util.RingDeque;
import prirono.collections.util.ListCursor;
import prirono.collections.util.BidirectionalView;
import prirono.util.FallbackFile;
import prirono.util.Labeled;
import prirono.util.LocatedException;
import prirono.util.TextSource;

/** An {@code XmlNode} is a fully parsed XML tree node.
 */
public class XmlNode extends AbstractXmlNode implements Labeled, XmlAttributed, prirono.collections.util.Transformer2 {
  /**
   * Returns null for a null source node. With deep set, each child is copied recursively into a
   * new RingDeque; otherwise the new deque is built from the original child list and holds the
   * original child nodes. The attributes go into a new ObjectHashMap. A node whose getText is
   * non-null becomes a TextNode instead of an element.
   */
  public static XmlNode fromNodeCopy(AbstractXmlNode sourceNode,boolean deep,TextSource source,boolean copySource) {
    XmlNode newNode = null;
    if (sourceNode != null) {
      ObjectDeque children;
      if (deep) {
        BaseCollection oldChildren = sourceNode.getChildList();
        children = new RingDeque(oldChildren.size());
        CollectionCursor it = oldChildren.iterator();
        while (it.hasNext()) {
          AbstractXmlNode oldChild = (AbstractXmlNode) it.next();
          children.add(XmlNode.fromNodeCopy(oldChild,true,source,copySource));
        }
      }
      else {
        children = new RingDeque(sourceNode.getChildList());
      }

      String text = sourceNode.getText();
      // The new position comes from FallbackFile.chain on the given source and, only when
      // copySource is set, the original node's source.
      TextSource src = FallbackFile.chain(source,copySource ? sourceNode.getSource() : null);
      newNode =
          text == null ?
              new XmlNode(sourceNode.getName(),new ObjectHashMap(sourceNode.getAttributes()),children,src) :
              new TextNode(src,text);
    }
    return newNode;
  }

  /**
   * Passes no new source and copySource true, so the original node's source is kept; deepChildren
   * alone decides whether children are copied recursively.
   */
  public static XmlNode fromNodeShallow(AbstractXmlNode sourceNode,boolean deepChildren) {
    return fromNodeCopy(sourceNode,deepChildren,null,true);
  }

  public XmlNode(String name, MapTable attributes) { this(name,attributes,null,null); }
  public XmlNode(String name) { this(name,null,null,null); }
  public XmlNode(String name, MapTable attributes, TextSource source) { this(name,attributes,null,source); }
  public XmlNode(String name, MapTable attributes, ObjectDeque children) { this(name,attributes,children,null); }
  /** A map that is not a MapTable is copied into a new one. */
  public XmlNode(String name, MapCollection attributes, ObjectDeque children) { this(name,attributes instanceof MapTable ? (MapTable) attributes : new ObjectHashMap(attributes),children,null); }

  /**
   * Null children become an empty LinkedEntryList and null attributes a small ObjectHashMap. The
   * source is reduced to its getSource() position, and the name is interned.
   */
  public XmlNode(String name, MapTable attributes, ObjectDeque children, Labeled source) {
    this.children  = children == null ? new LinkedEntryList() : children;
    this.attributes= attributes == null ? new ObjectHashMap(4) : attributes;
    this.name      = name.intern();
    baseUri        = source == null ? null : source.getSource();
    // Names starting with '<' are refused only for plain XmlNode instances; subclasses pass
    // because the check compares the exact class.
    if (name.startsWith("<") && getClass() == XmlNode.class) {
      Preconditions.checkStateMessage(false,"{%]w7Z"+name+"{%]ZAC\n"+source);
    }
  }

  public final XmlNode addAttributes(MapCollection map) { attributes.putAll(map); return this; }
  public final XmlNode addChild(AbstractXmlNode child) { Preconditions.checkArgument(child != null); children.add(child); return this; }
  @Override
  public CollectionCursor childIterator() {
    return getChildStream();
  }
  @Override
  public BidirectionalIterator attributeIterator() {
    return getAttributeEntries();
  }
  public final XmlNode getChildNamed(String name) throws LocatedException { return (XmlNode)super.getRequiredChild(name); }
  public final XmlNode setAttribute(String name, String value) {
    Preconditions.requireNonNull(name); Preconditions.requireNonNull(value); attributes.put(name,value); return this;
  }
  public final XmlNode setName(String name) { this.name = name.intern(); return this; }
  public final XmlNode setNamedChild(String name,XmlNode node) { return (XmlNode)super.setNamedChild(name,node); }
  public final XmlNode addAllChildren(BaseCollection src) { children.addAll(src); return this; }

  public final ListCursor getChildStream() {
    return children.iterator2();
  }

  @Override
  public IndexedCollection getChildList() {
    return getChildList2();
  }

  public final ObjectDeque getChildList2() {
    return children;
  }

  public final String getAttributeValue(String name) {
    return (String)attributes.transform(name);
  }

  /** Looks up the attribute named name, as XmlValues reads value maps. */
  @Override
  public final Object transform(Object name) {
    return attributes.transform(name);
  }

  public final BidirectionalView getAttributeEntries() {
    return attributes.first();
  }

  @Override
  public final String getAttribute(String name,String defaultValue) {
    Object value = attributes.transform(name);
    // Non-string values count as absent here, while hasAttribute treats any non-null value as
    // present, so the two can disagree for such values.
    return value instanceof String ? (String)value : defaultValue;
  }

  @Override
  public MapCollection getAttributes() {
    return getAttributes2();
  }

  public final MapTable getAttributes2() {
    return attributes;
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final TextSource getSource() {
    return baseUri;
  }

  @Override
  public final boolean hasAttribute(String name) {
    return attributes.transform(name) != null;
  }

  @Override
  public String getText() {
    // Null marks an element; a non-null result is what makes fromNodeCopy build a TextNode
    // instead.
    return null;
  }

  /**
   * Both collections are handed out directly by getChildList2 and getAttributes2, so changes made
   * through them change this node.
   */
  private ObjectDeque children;
  private MapTable attributes;
  private String    name;
  private TextSource  baseUri;
}
