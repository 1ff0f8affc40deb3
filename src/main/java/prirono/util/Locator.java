package prirono.util;

/**
 * An entry of a {@link LocatorHeap} that knows its heap and its slot in it, so the heap can reach,
 * move or remove it directly.
 */
public interface Locator {
  int getIndex();

  void setIndex(int index);

  Object getKey();

  /** Returns the previous key. */
  Object replaceKey(Object key);

  Object getValue();

  void setValue(Object value);

  void setHeap(Object heap);

  boolean isInHeap(Object heap);
}
