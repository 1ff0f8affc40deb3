/*
 * Orders XML nodes. Null comes first, then nodes are compared by name, text, attribute count,
 * child count, attribute contents and finally child lists. The child lists are compared with this
 * same comparator, so the comparison recurses down the tree.
 */
package prirono.util.xml;

import prirono.Preconditions;
import prirono.collections.util.Comparison;
import prirono.collections.util.CollectionComparator;
import prirono.collections.util.MapCollectionComparator;
import prirono.collections.util.Comparisons;

public class NodeComparator implements Comparison {

  NodeComparator() {
    return;
  }

  @Override
  public int compare(final Object node1, final Object node2) {
    int toReturn = 0;
    if (node1 != node2)
      if (node1 == null)
        toReturn = -1;
      else if (node2 == null)
        toReturn = 1;
      else {
        final AbstractXmlNode first = (AbstractXmlNode) node1, second = (AbstractXmlNode) node2;
        // Names are compared by identity first. A pair that is equal but not identical reaches
        // checkStateMessage with false.
        if (first.getName() != second.getName()) {
          toReturn = Comparisons.STRING_ORDER.compare(first.getName(), second.getName());
          if (toReturn != 0) return toReturn;
          Preconditions.checkStateMessage(false, "{%]NnB");
        }
        // Null texts are ordered by STRING_ORDER, as with element nodes, whose text is usually
        // null.
        if (first.getText() != second.getText()) {
          toReturn = Comparisons.STRING_ORDER.compare(first.getText(), second.getText());
          if (toReturn != 0) return toReturn;
        }
        // For example, 2 attributes against 3 gives -1 before the children are looked at.
        toReturn = first.getAttributes().size() - second.getAttributes().size();
        if (toReturn == 0) {
          toReturn = first.getChildCount() - second.getChildCount();
          if (toReturn == 0) {
            toReturn = attributeComparator.compare(first.getAttributes(), second.getAttributes());
            if (toReturn == 0)
              toReturn = childComparator.compare(first.getChildList(), second.getChildList());
          }
        }
      }
    return toReturn;
  }

  private final Comparison attributeComparator =
          new MapCollectionComparator(Comparisons.STRING_ORDER, Comparisons.STRING_ORDER);
  /**
   * Passing this makes the child lists compare element by element with the same node order.
   */
  private final Comparison childComparator =
          new CollectionComparator(this);

}
