/*
 * Collects the children of an element under construction, turning buffered character data into
 * TextNode entries placed between element children. Text started through beginText always becomes
 * a node and marks the builder as mixed content. Characters added only through appendChar become a
 * node only once mixed content has been seen, and are dropped otherwise. finish flushes the last
 * run and returns the list.
 */
package prirono.util.xml;

import prirono.collections.util.LinkedEntryList;
import prirono.util.TextBuffer;
import prirono.util.TextSource;

public final class NodeBuilder {

  final XmlParser factory;

  public NodeBuilder(final XmlParser factory) {
    this.factory = factory;
    children = new LinkedEntryList();
    pendingLocator = lastLocator = null;
    buffer = new TextBuffer();
    return;
  }

  public void appendChar(final char c) {
    buffer.putChar(c);
    // Taken from the parser on every character, so it holds the position of the last one appended.
    lastLocator = factory.source;
    return;
  }

  public void addAll(final NodeBuilder nn) {
    flushText();
    children.addAll(nn.finish());
    return;
  }

  public void addNode(final XmlNode xmlNode) {
    flushText();
    children.add(xmlNode);
    return;
  }

  private void flushText() {
    if (pendingLocator != null) {
      children.add(new TextNode(pendingLocator, buffer.toString()));
      mixedContent = true;
    } else if (lastLocator != null) {
      // text appended through appendChar is kept only once text nodes have been seen
      if (mixedContent) children.add(new TextNode(lastLocator, buffer.toString()));
    }
    buffer.clear();
    pendingLocator = lastLocator = null;
    return;
  }

  public TextBuffer beginText(final TextSource locator) {
    // Only the first locator of a run is kept, so the node is located where its text began.
    if (pendingLocator == null) pendingLocator = locator;
    return buffer;
  }

  public LinkedEntryList finish() {
    flushText();
    return children;
  }

  boolean mixedContent;
  private final LinkedEntryList children;
  private TextSource pendingLocator, lastLocator;
  private final TextBuffer buffer;

}
