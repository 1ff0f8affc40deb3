/*
 * Walks a RingDeque by logical index and can remove the element it is on. While atStart is set,
 * the element at index has not been returned yet, so next() returns it without advancing; after a
 * removal the following element has shifted into index, which is why remove() sets atStart again.
 * hasNext, next, current and remove first compare the deque's modification count with the one
 * captured at construction or after this cursor's own last removal.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.Preconditions;

/** An iterator (cursor) for a RingDeque
 */
public final class DequeIterator implements ListCursor {
  final RingDeque deque;
  private int expectedModCount;
  private int index;
  private boolean atStart;
  private Object last;

  public DequeIterator(RingDeque host, int index) {
    deque = host;
    atStart = true;
    last = null;
    this.index = index;
    expectedModCount = RingDeque.modCountOf(host);
  }

  @Override
  public boolean hasNext() {
    boolean result = true;
    checkModCount();
    if (atStart) {
      if (index >= RingDeque.sizeOf(deque)) {
        result = false;
      }
    } else {
      // Once started, index is the element already returned, so another exists only if index+1 is
      // in range; size 3 and index 2 give false.
      if (index + 1 >= RingDeque.sizeOf(deque)) {
        result = false;
      }
    }
    return result;
  }

  @Override
  public Object next() {
    Object result;
    checkModCount();
    if (atStart) {
      if (index >= RingDeque.sizeOf(deque)) throw new NoSuchElementException();
      atStart = false;
      last = null;
      result = deque.getAt(index);
    } else {
      if (index + 1 >= RingDeque.sizeOf(deque)) throw new NoSuchElementException();
      index += 1;
      result = deque.getAt(index);
    }
    return result;
  }

  @Override
  public Object current() {
    checkModCount();
    return atStart ? last : deque.getAt(index);
  }

  @Override
  public Object remove() {
    Object result;
    checkModCount();
    if (atStart) {
      result = last;
    } else {
      atStart = true;
      last = deque.getAt(index);
      deque.removeAt(index);
      // removeAt bumps the deque's modCount, so resyncing here keeps this cursor's own removal
      // from failing its next check.
      expectedModCount = RingDeque.modCountOf(deque);
      result = last;
    }
    return result;
  }

  // Fails when the deque was modified outside this iterator.
  private void checkModCount() {
    if (expectedModCount != RingDeque.modCountOf(deque)) {
      Preconditions.checkStateMessage(false, "{%]r+F" + RingDeque.modCountOf(deque) +
          "{%]iRw" + expectedModCount +
          "{%]Xny" + RingDeque.sizeOf(deque) +
          "{%]cXF" + index);
    }
  }

  @Override
  public int size() {
    return RingDeque.sizeOf(deque);
  }
}
