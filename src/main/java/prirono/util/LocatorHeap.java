/*
 * Min-heap of Locator entries ordered by the comparator on their keys. Each entry records its own
 * slot, so it can be removed or repositioned without searching. insert and insertLocator place the
 * entry at slot size and sift it up. remove fills the hole with the last entry and calls
 * restoreHeap, which moves that entry up or down. swap rewrites both indices, keeping each entry's
 * getIndex equal to its slot, and a caller that changes a stored key must call restoreAt.
 */
package prirono.util;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.Comparison;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.ListIteratorView;

// Binary heap of locators, kept 1-based in heap[1..size].
public final class LocatorHeap
  implements BaseCollection
{
  private final Comparison comparator;
  private Locator[] heap;
  private int size = 0;
  
  
  public LocatorHeap(final Comparison comparator) { this.comparator = comparator;
                                           this.heap = new Locator[16]; };
  
  public Locator insert(final Object content,
                              final Object associatedObject)
  { this.size++;
    // Slot 0 is unused, so size == length would index past the array. At length 16, the 16th
    // insert triggers grow, which doubles to 32 and copies slots 1–15 before slot 16 is filled.
    if (this.size == this.heap.length) this.grow();
    Locator locator = new HeapLocator(content,associatedObject,this.size);
    this.heap[this.size] = locator;
    locator.setHeap(this);
    siftUp(this.size);
    return locator; }
  
  public ListIteratorView newIterator() { return isEmpty()?ListIteratorView.EMPTY_ITERATOR:
                                                           new HeapIterator(this); }
  
  @Override public CollectionCursor iterator() { return newIterator(); }
  
  private void siftDown(int currentIdx)
  { int otherIdx;
    // Descends toward the smaller child; the right child exists only when left < size. It stops
    // once the parent is no greater, so equal keys are not swapped.
    while ((otherIdx = leftChild(currentIdx)) <= size)
    { if (otherIdx < size &&
          comparator.compare(heap[otherIdx].getKey(),heap[otherIdx + 1].getKey()) > 0)
        otherIdx++;
      if (comparator.compare(heap[currentIdx].getKey(),
                             heap[otherIdx].getKey()) <= 0) break;
      swap(currentIdx,otherIdx);
      currentIdx = otherIdx; }};
  
  public Locator insertLocator(final Locator locator)
  { if (!locator.isInHeap(null)) throw new RuntimeException("{%]F8A" + locator);
    locator.setHeap(this);
    size++;
    if (size == heap.length) grow();
    locator.setIndex(size);
    heap[size] = locator;
    siftUp(size);
    return locator; }
  
  /**
   * Checks that the locator belongs to this heap, that its index does not exceed size, and that
   * the slot holds this very locator. Any mismatch throws RuntimeException.
   */
  private int indexOfChecked(final Locator locator)
  { final int index = locator.getIndex();
    if (!locator.isInHeap(this))
      throw new RuntimeException("{%]4kB" + locator +
                                 "{%]dWD" + this);
    if (index > size)
      throw new RuntimeException("{%]n5a" + index + "{%]d8B" + size);
    if (heap[index] != locator)
      throw new RuntimeException("{%]n5a" + index +
                                 "{%]ZAW\n{%]tOu" + heap[index] + "\n{%]iBw" + locator);
    return index; }

    @Override public Object[] toArray()
    { final Object[] ans = new Object[size];
      copyInto(ans,0);
      return ans; };
  
  public Object peekKey() { return size > 0?heap[1].getKey():null; }
  
  /**
   * newSize is the smallest doubling of 16 that exceeds size. When called from insert, slot size
   * is still empty, so only size-1 entries are copied.
   */
  public void grow()
  { int newSize = 16;
    while (newSize <= size) newSize += newSize;
    final int oldTotal = heap.length == size?size - 1:size;
    final Locator[] oldContents = heap;
    heap = new Locator[newSize];
    System.arraycopy(oldContents,1,heap,1,oldTotal); }
  
  /**
   * Package-level accessors that let HeapIterator read the count and the live backing array.
   */
  static  int sizeOf(final LocatorHeap arg) { return arg.size; }
  
  static  Locator[] elementsOf(final LocatorHeap arg) { return arg.heap; }
  
  private static final boolean isRoot(final int index) { return index == 1; }
  
  private static final int leftChild(final int index) { return index << 1; }
  
  /**
   * Children of slot i are 2i and 2i+1, so the parent is i/2, and slot 1 is the root.
   */
  private static final int parent(final int index) { return index >>> 1; }
  
  private void siftUp(int index)
	{ while (!isRoot(index) &&
           comparator.compare(heap[index].getKey(),heap[parent(index)].getKey()) < 0)
      { swap(index,parent(index));
        index = parent(index); }};
  
  /**
   * Moves the entry at i one step up and continues with siftUp if it beats its parent; otherwise
   * it sifts down.
   */
  private void restoreHeap(final int i)
  { if (!isRoot(i) &&
        comparator.compare(heap[i].getKey(),heap[parent(i)].getKey()) < 0)
    { swap(i,parent(i));
      siftUp(parent(i)); }
    else siftDown(i); }
  
  private void swap(int i,int j)
  { Locator tmp = heap[i];
    heap[i] = heap[j];
    heap[j] = tmp;
    heap[i].setIndex(i);
    heap[j].setIndex(j); }
  
  @Override public boolean isEmpty() { return size == 0; }

    @Override public int size() { return size; }
  
  /**
   * Removing slot 3 of 5 moves entry 5 into slot 3, detaches the removed locator, drops size to 4,
   * then calls restoreHeap(3). When the hole is the last slot, no repair is needed.
   */
  public void remove(final Locator locator)
  { final int oldIndex = indexOfChecked(locator);
    heap[oldIndex] = heap[size];
    heap[oldIndex].setIndex(oldIndex);
    heap[size] = null;
    locator.setHeap(null);
    size--;
    if (oldIndex <= size) restoreHeap(oldIndex); }

    public Locator top() { return size == 0?null:heap[1]; };
  
  public Locator removeTop()
  { final Locator ans;
    if (size == 0) ans = null;
    else { ans = heap[1];
           remove(heap[1]); };
    return ans; }

    /**
     * Only Locator arguments can match. Each occupied slot is compared by identity and then by
     * equals, so the cost is linear in size.
     */
    @Override public boolean containsKey(final Object arg) { boolean ans = false;
                                                if (arg instanceof Locator)
                                                  { for (int i = 1;i <= size;i++)
                                                      { final Locator tmp = heap[i];
                                                        if (arg == tmp || arg.equals(tmp))
                                                          return true; }}
                                                return ans; };
  
  /**
   * Copies in slot order, not sorted order, and returns the count. answer needs room for size
   * entries from offset.
   */
  public int copyInto(final Object[] answer, final int offset)
  { System.arraycopy(heap,1,answer,offset,size);
    return size; };

  @Override public int copyKeys(final Object[] answer)
  { return copyInto(answer,0); };

    /**
     * Unlike peekKey, this dereferences top(), so the heap must be non-empty.
     */
    @Override public Object firstKey() { return top().getKey(); };

  public void restoreAt(final Locator locator) { restoreHeap(indexOfChecked(locator)); }
  
}
