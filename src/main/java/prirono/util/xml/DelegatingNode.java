/*
 * Wraps an XmlNode so that names, attributes, text, source and flags are read from the delegate.
 * The child list, however, is a separate RingDeque of wrapped children, built on the first request
 * and then kept. As a result, setNamedChild on a wrapper edits only that cached deque, and later
 * changes to the delegate's children are not seen. wrap leaves every node that is not an XmlNode
 * as it is.
 */
package prirono.util.xml;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.IndexedCollection;
import prirono.collections.util.MapCollection;
import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.RingDeque;
import prirono.util.TextSource;

public final class DelegatingNode extends AbstractXmlNode {

  DelegatingNode(final AbstractXmlNode delegate) {
    this.delegate = delegate;
    return;
  }

  @Override
  public BidirectionalIterator attributeIterator() {
    return delegate.attributeIterator();
  }

  @Override
  public IndexedCollection getChildList() {
    // Built once. Each child goes through wrap, so the whole subtree is read through wrappers as
    // it is walked.
    if (cachedChildren == null) {
      final IndexedCollection child = delegate.getChildList();
      final RingDeque n = new RingDeque(child.size());
      final CollectionCursor it = child.iterator();
      while (it.hasNext())
        n.add(wrap((AbstractXmlNode) it.next()));
      cachedChildren = n;
    }
    return cachedChildren;
  }

  @Override
  public MapCollection getAttributes() {
    return delegate.getAttributes();
  }

  @Override
  public String getAttribute(final String name, final String defaultValue) {
    return delegate.getAttribute(name, defaultValue);
  }

  @Override
  public boolean hasAttribute(final String name) {
    return delegate.hasAttribute(name);
  }

  @Override
  public String getName() {
    return delegate.getName();
  }

  private AbstractXmlNode delegate;
  private RingDeque cachedChildren;

  static AbstractXmlNode wrap(final AbstractXmlNode node) {
    // A DelegatingNode is not an XmlNode, so wrapping a wrapper returns it unchanged. TextNode
    // extends XmlNode and is wrapped, while getText still returns its text.
    if (node instanceof XmlNode)
      return new DelegatingNode(node);
    return node;
  }

  @Override
  public void setFlag(final boolean isFinished) {
    delegate.setFlag(isFinished);
    return;
  }

  @Override
  public String getText() {
    return delegate.getText();
  }

  @Override
  public TextSource getSource() {
    return delegate.getSource();
  }

}
