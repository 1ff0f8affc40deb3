/*
 * Map-like collection that also transforms elements and offers forward and reverse bidirectional
 * iterators.
 */
package prirono.collections.util;

public interface MapCollection extends BaseCollection, Transformer2 {
  MapCollection EMPTY2 = EmptyCollection.EMPTY_COLLECTION;

  @Override
  public Object transform(Object element);

  public BidirectionalIterator listIterator();

  public BidirectionalIterator reverseIterator();
}
