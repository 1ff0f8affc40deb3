/*
 * A text run, named "<pcdata>", with an empty attribute map and child list. Its text is held in a
 * public mutable field, and its source comes from the given label when there is one. XmlSerializer
 * prints any node with non-null text as escaped text.
 */
package prirono.util.xml;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.util.Labeled;

/**
 * A mutable node which represents a text run.
 */
public final class TextNode extends XmlNode {

  public TextNode(final Labeled where, final String text) {
    super("<pcdata>", new ObjectHashMap(), new LinkedEntryList(),
            (where != null) ? where.getSource() : null);
    this.text = text;
    return;
  }

  @Override
  public String getText() {
    return text;
  }

  public String text;

}
