/*
 * Array-backed binary min-heap: insert sifts the new element up, and poll moves the last element
 * to the root and sifts it down, so the element the comparator ranks lowest stays at index 0. When
 * the array is full it grows to about one and a half times its length, and it never shrinks.
 */
package prirono.util;

import prirono.collections.util.Comparison;

/**
 * Binary heap ordered by comparator.
 *
 */
public final class PriorityHeap {

  /**
   * Elements that compare lower come out of poll first.
   */
  protected final Comparison comparator;

  protected Object[] elements;

  protected int size = 0;

  @SuppressWarnings("unchecked")
  public Object peek() {
    return size > 0 ? elements[0] : null;
  }

  public int count() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  @SuppressWarnings("unchecked")
  public Object[] toArray() {
    Object[] array = new Object[size];
    System.arraycopy(elements, 0, array, 0, size);
    return array;
  }

  public void insert(Object e) {
    ensureCapacity(1);
    // The slot at the old size is opened, and parents greater than e move down into it until e
    // fits; an equal parent stops the climb, so e ends up below earlier equal elements.
    int i = size++;
    while (i > 0) {
      int parent = parentIndex(i);
      if (comparator.compare(e, elements[parent]) >= 0) {
        break;
      }
      elements[i] = elements[parent];
      i = parent;
    }
    elements[i] = e;
  }

  private void ensureCapacity(int required) {
    int newCount = size + required;
    if (newCount > elements.length) {
      // For example, a full array of length 4 taking one insert grows to max(5, 4*3/2+1) = 7.
      int newCapacity = Math.max(newCount, elements.length * 3 / 2 + 1);
      Object[] newElements = new Object[newCapacity];
      System.arraycopy(elements, 0, newElements, 0, elements.length);
      elements = newElements;
    }
  }

  @SuppressWarnings("unchecked")
  public Object poll() {
    Object front = null;
    if (size >= 1) {
      front = elements[0];
      // The last element is removed and placed again starting from the root; its old slot is then
      // nulled so the array holds no reference beyond size.
      Object tail = elements[--size];
      siftDown(0, tail);
      elements[size] = null;
    }
    return front;
  }

  // @param comparator Should implement comparisons so that elements with
  // lowest value as defined by the comparator
  // appear "first" in the queue.
  public PriorityHeap(Comparison comparator, int capacity) {
    elements = new Object[capacity <= 0 ? 1 : capacity];
    this.comparator = comparator;
  }

  @SuppressWarnings("unchecked")
  private void siftDown(int index, Object elem) {
    while (true) {
      int i = leftIndex(index);
      int j = rightIndex(index);
      if (i >= size) {
        break;
      }
      // j becomes the smaller child, and the right child is chosen when the two compare equal.
      if (j >= size || comparator.compare(elements[i], elements[j]) < 0) {
        j = i;
      }
      // The descent stops once elem is no greater than the smaller child.
      if (comparator.compare(elem, elements[j]) <= 0) {
        break;
      }
      elements[index] = elements[j];
      index = j;
    }
    elements[index] = elem;
  }

  protected final int leftIndex(int p) {
    return p * 2 + 1;
  }

  protected final int rightIndex(int p) {
    return (p + 1) * 2;
  }


  protected final int parentIndex(int child) {
    return (child - 1) / 2;
  }


}
