/*
 * Queue contract with key lookup and key removal, polling, peeking and capacity pre-sizing.
 */
package prirono.util;

public interface IntKeyedQueue {

  int size();

  void ensureCapacity(int capacity);

  boolean contains(Object key);

  Object removeKey(Object key);

  void remove(Object elem);

  Object poll();

  Object peek();

  void add(Object value);

}
