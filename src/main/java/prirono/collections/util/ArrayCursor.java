/*
 * Forward cursor over a caller-supplied array, which it keeps without copying; current() returns
 * the element most recently handed out by next().
 */
package prirono.collections.util;

public class ArrayCursor implements CollectionCursor {
  private final Object[] items;
  private int pos;

  public ArrayCursor(Object[] elements) {
    items = elements;
    pos = 0;
  }

  @Override
  final public int size() {
    return items.length;
  }

  @Override
  final public Object current() {
    return items[pos - 1];
  }

  @Override
  final public Object next() {
    return items[pos++];
  }

  @Override
  final public boolean hasNext() {
    return pos < items.length;
  }
}
