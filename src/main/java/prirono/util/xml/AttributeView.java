/*
 * Labels one attribute of a node for messages. Its source is the node's source, and its label is
 * the node's description followed by " attribute 'name'".
 */
package prirono.util.xml;

import prirono.util.Labeled;
import prirono.util.TextSource;

public class AttributeView implements Labeled {

  final AbstractXmlNode node;

  AttributeView(final AbstractXmlNode node, final String attrName) {
    this.node = node;
    this.attributeName = attrName;
    return;
  }

  @Override
  public TextSource getSource() {
    return node.getSource();
  }

  @Override
  public String getLabel2() {
    return AbstractXmlNode.describeAttribute(node, attributeName);
  }

  private final String attributeName;

}
