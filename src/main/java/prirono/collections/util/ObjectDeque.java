/*
 * Indexed object collection that appends at its end and exposes list cursors.
 */
package prirono.collections.util;

public interface ObjectDeque extends ObjectCollection, IndexedCollection {
  public void addLast(Object i_value);

  public ListCursor iterator2();
}
