/*
 * Double-ended queue stored in a circular Object array. head is the slot of logical index 0, tail
 * is the slot after the last element, and size is the element count, with positions wrapping
 * modulo the array length. Index arithmetic goes through toPhysicalIndex and toRelativeIndex. Head
 * and tail are normally moved by small helpers that also bump modCount, which DequeIterator
 * compares to detect outside changes. When more room is needed, resize copies the live elements in
 * order into a new array starting at slot 0; set, swapEntries and sort leave modCount unchanged.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.Preconditions;
import prirono.util.ArrayUtils;
import prirono.util.RangeListener;

public final class RingDeque implements ObjectDeque, RangeListener {
    /**
     * Bumped by each head/tail helper and by clear(); DequeIterator reads it through modCountOf.
     */
    private int modCount = 0;

    protected Object[] elements;
    private int tail;
    private int head;
    private int size;

    public RingDeque(int capacity, boolean prefilled) {
        // Negative capacity is reported through Preconditions.checkArgumentMessage. Zero capacity
        // shares ArrayUtils.EMPTY_OBJECTS, and the first add grows it to 2 through ensureCapacity.
        if (capacity < 0) {
            Preconditions.checkArgumentMessage(false,
                      "{%]pKN" +
                      capacity);
        }
        if (capacity == 0) {
            elements = ArrayUtils.EMPTY_OBJECTS;
        } else {
            if (prefilled) {
                elements = new Object[capacity];
            } else {
                elements = new Object[capacity];
            }
        }
        head = tail = size = 0;
    }

    /**
     * Grows the array by half, or to size plus twice the request if that is larger. Example:
     * length 30, size 29 and requiredSpace 4 give resize(max(45, 37)) = 45.
     */
    private void ensureCapacity(int requiredSpace) {
      if (size + requiredSpace > elements.length) {
        resize(Math.max(elements.length * 3 / 2, size + requiredSpace * 2));
      }
    }

    public RingDeque() {
      this(30);
    }

    public RingDeque(Object[] elements, boolean copy) {
        this(elements, 0, elements.length, copy);
    }

    public RingDeque(int capacity) {
       this(capacity, false);
    }

  public RingDeque(Object[] src, int srcPos, int length, boolean clone) {
    if (src == null) {
      Preconditions.checkArgumentMessage(false,
          "{%]1VJ");
    }
    if (srcPos < 0) {
      Preconditions.checkArgumentMessage(false,
          "{%]FcF");
    }
    if (length < 0) {
      Preconditions.checkArgumentMessage(false,
          "{%]1Aw");
    }
    // With clone, src[srcPos, srcPos+length) is copied into a fresh array starting at slot 0.
    // Otherwise src itself becomes the backing array with head at srcPos, so later writes through
    // this deque also change src.
    if (clone) {
      elements = new Object[length];
      System.arraycopy(src, srcPos, elements, 0, length);
      head = 0;
    } else {
      elements = src;
      head = srcPos;
    }
    // tail starts at head, and extendTail(length) advances it with wrap and sets size, so the
    // given range becomes the contents.
    tail = head;
    extendTail(length);
  }

    static int modCountOf(RingDeque ring) {
        return ring.modCount;
    }

  public RingDeque(BaseCollection coll) {
    // The backing array is exactly coll's size and is filled by copyKeys; head stays 0, and
    // extendTail wraps tail back to 0 because the array is full.
    elements = new Object[coll.size()];
    coll.copyKeys(elements);
    extendTail(coll.size());
  }

  static int sizeOf(RingDeque mdeque) {
      return mdeque.size;
    }

    // Manage head and tail

    private void extendHead(int steps) {
      modCount++;
      // Moves head left by steps with a single wrap: length 8, head 1 and steps 3 give -2, then 6.
      // The single wrap assumes steps is at most the array length.
      head -= steps;
      if (head < 0) {
        head += elements.length;
      }
      size += steps;
    }

  /**
   * Drops steps elements from the front by moving head right with one wrap. Once the deque is
   * empty, head and tail return to 0, so later appends start at slot 0.
   */
  private void removeFromHead(int steps) {
    modCount++;
    head += steps;
    if (head >= elements.length) {
      head -= elements.length;
    }
    size -= steps;

    // Restart from beginning
    if (size == 0) head = tail = 0;

  }

  /**
   * Rotates the ring by one slot, moving head and tail forward together with wrap while size stays
   * the same. offerOrReplace uses this on a full array so the slot just overwritten at head
   * becomes the last element.
   */
  private void advance() {
    modCount++;
    if (tail < elements.length - 1) {
      tail += 1;
    } else {
      tail = 0;
    }

    if (head < elements.length - 1) {
      head += 1;
    } else {
      head = 0;
    }
  }

    /**
     * Counts steps slots after tail as elements, wrapping once: length 8, tail 7 and steps 2 give
     * 9, then 1.
     */
    private void extendTail(int steps) {
      modCount++;
      tail += steps;
      if (tail >= elements.length) {
        tail -= elements.length;
      }
      size += steps;
    }

    /**
     * Moves tail back with wrap and returns the new tail, which is the slot of what was the last
     * element. It is captured before the empty-deque reset, so removeLast can still read and null
     * that slot.
     */
    private int removeFromTail(int steps) {
      modCount++;
      tail -= steps;
      if (tail < 0) tail += elements.length;
      size -= steps;


      int newSlot = tail;

      // Restart from beginning
      if (size == 0) head = tail = 0;

      return newSlot;
    }

    @Override
    public ListCursor iterator2() {
      // An empty deque hands out the shared ListIteratorView.EMPTY_ITERATOR instead of a cursor
      // tied to this instance.
      return isEmpty() ? ListIteratorView.EMPTY_ITERATOR : new DequeIterator(this, 0);
    }

    public boolean addAllFrom(IndexedCollection coll) {
        if (coll == null || coll.isEmpty()) return false;
        // Capacity is reserved once up front, so each per-element write at tail stays inside the
        // array.
        ensureCapacity(coll.size());
        for (int i = 0, n = coll.size(); i < n; i++) {
            elements[tail] = coll.get(i);
            extendTail(1);
        }
        return true;
    }

    public void addAllFrom(RingDeque other) {
      ensureCapacity(other.size());
      // Drains other from its front, so other ends up empty; reserving first means the addLast
      // calls need no resize.
      while (other.size() > 0) {
        addLast(other.removeFirst());
      }
    }

  public void addAllFrom(BaseCollection coll) {
    appendArray(coll.toArray());
  }

  public void prependAll(Object[] elms) {
    ensureCapacity(elms.length);
    // extendHead opens elms.length slots before the old first element, and set then fills logical
    // indices 0..n-1 in order, so elms[0] ends up first.
    extendHead(elms.length);
    for (int i = 0; i < elms.length; i++) {
      set(i, elms[i]);
    }
  }

  public boolean addIfAbsent(Object elm) {
    if (containsKey(elm)) {
      return false;
    } else {
      addLast(elm);
      return true;
    }
  }

  /**
   * Unlike get, this skips the range check, so callers must keep i between 0 and size-1.
   */
  protected Object getAt(int i) {
    int index = toPhysicalIndex(i);
    return elements[index];
  }

  /**
   * Maps a logical index to its slot with one wrap: length 8, head 6 and index 3 give 9, then 1.
   */
  private int toPhysicalIndex(int index) {
    index = head + index;
    if (index >= elements.length) index -= elements.length;
    return index;
  }

  /**
   * Inverse of toPhysicalIndex: with length 8 and head 6, slot 1 gives -5, then 3.
   */
  private int toRelativeIndex(int index) {
    index -= head;
    if (index < 0) {
      index += elements.length;
    }
    return index;
  }

    @Override
    public boolean containsKey(Object elm) {
        return indexOfFrom(0, elm) >= 0;
    }

    @Override
    public CollectionCursor iterator() {
        return iterator2();
    }

  @Override
  public void swapEntries(int src, int dest) {
    // Both positions are logical, and only the slot contents are exchanged.
    src = toPhysicalIndex(src);
    dest = toPhysicalIndex(dest);
    Object tmp = elements[src];
    elements[src] = elements[dest];
    elements[dest] = tmp;
  }

  public void sort() {
    // Rebasing to slot 0 first makes the live elements one contiguous run starting at head.
    if (head != 0) resize(elements.length);
    ArrayUtils.sort(elements, head, size);
  }

  //----- Deque support

  public void clear() {
    if (size == 0) return;
    // Nulls the live slots to drop references. When head+size passes the array end, the wrapped
    // part 0..tail is cleared first, then head up to the smaller of end and length. Example:
    // length 8, head 6, size 4 and tail 2 clear slots 0 and 1, then 6 and 7.
    int end = head + size;
    int min = Math.min(elements.length, end);
    if (elements.length < end) {
      for (int i = 0; i < tail; i++) {
        elements[i] = null;
      }
    }
    for (int i = head; i < min; i++) {
      elements[i] = null;
    }

    // Counting the reset makes open cursors on this deque fail their next check.
    head = tail = size = 0;

      modCount++;
    }

    @Override
    public int size() {
      return size;
    }

    @Override
    public boolean isEmpty() {
      return size == 0;
    }

    public void addFirst(Object i_element) {
      ensureCapacity(1);
      extendHead(1);
      // extendHead has already moved head onto the free slot before the old first element, so the
      // value is written there.
      elements[head] = i_element;
    }

    @Override
    public void addLast(Object i_element) {
      add(i_element);
    }

    @Override
    public Object get(int i_index) {
      if (i_index < 0 || i_index >= size) throw new IndexOutOfBoundsException(i_index + " of " + size + " (" + head + ")");
      int index = toPhysicalIndex(i_index);
      return elements[index];
    }

    public Object set(int i_index, Object i_element) {
      if (i_index < 0 || i_index >= size) throw new IndexOutOfBoundsException(i_index + " of " + size);
      int index = toPhysicalIndex(i_index);
      Object old = elements[index];
      elements[index] = i_element;
      return old;
    }

    /**
     * Inserts at logical index i_index; index size delegates to addLast and index 0 to addFirst.
     * Otherwise the elements on the shorter side shift by one slot: leftward, with extendHead,
     * when the index is in the front half, and rightward, with extendTail, otherwise.
     */
    public void insert(int i_index, Object i_element) {
      if (i_index < 0 || i_index > size) throw new IndexOutOfBoundsException();
      if (i_index == size) {
      addLast(i_element);
    } else if (i_index == 0) {
      addFirst(i_element);
    } else {
      ensureCapacity(1);
      int physical = toPhysicalIndex(i_index);
      if (i_index < size / 2) {

      // Move left
      int insert = (physical + elements.length - 1) % elements.length;
      // insert is the slot just before physical, wrapping to the last slot. The i_index elements
      // before the insertion point move one slot left into the space before head, and the new
      // element then goes into insert.
      int chunk = i_index - 1;
      if (head <= insert) {
        if (head == 0) {
          // Move 0
          elements[elements.length - 1] = elements[0];
          System.arraycopy(elements, 1, elements, 0, chunk);
        } else {
          System.arraycopy(elements, head, elements, head - 1, chunk + 1);
        }
      } else {
        System.arraycopy(elements, head, elements, head - 1, elements.length - head);
        elements[elements.length - 1] = elements[0];
        if (insert != 0) {
          // Move 0
          System.arraycopy(elements, 1, elements, 0, insert);
        }
      }
      elements[insert] = i_element;
      extendHead(1);
    } else {
        // Move right
        if (physical < tail) {
        if (tail == elements.length) {
            // right wrap. Move last element to 0.
            elements[0] = elements[elements.length - 1];
            System.arraycopy(elements, physical, elements, physical + 1, elements.length - physical - 1);
        } else {
          System.arraycopy(elements, physical, elements, physical + 1, tail - physical);
        }
      } else {
        System.arraycopy(elements, 0, elements, 1, tail); // right wrap
        elements[0] = elements[elements.length - 1];

        if (physical != elements.length - 1) {
          System.arraycopy(elements, physical, elements, physical + 1, elements.length - physical - 1);
        }
      }
      elements[physical] = i_element;
      extendTail(1);
    }
    }
    }

    /**
     * Removes by logical index, and index 0 delegates to removeFirst. Otherwise the gap closes
     * from the shorter side: in the front half, earlier elements shift right and the head slot is
     * dropped; otherwise, later elements shift left and the tail slot is freed.
     */
    public Object removeAt(int i_index) {
      if (i_index < 0 || i_index >= size) throw new IndexOutOfBoundsException(i_index + " of " + size);
      if (i_index == size) {
      return removeLast();
      } else if (i_index == 0) {
      return removeFirst();
      } else {
        int physical = toPhysicalIndex(i_index);

        // The removed value is saved and its slot cleared before the shift overwrites it.
        Object result = elements[physical];
        elements[physical] = null;


      if (i_index < size / 2) {
      // Move from left
      if (head < physical) {
        System.arraycopy(elements, head, elements, head + 1, i_index);
      } else {
        System.arraycopy(elements, 0, elements, 1, physical);    // Go over 0
        elements[0] = elements[elements.length - 1]; // Wrap around
        if (head != elements.length - 1) {
          System.arraycopy(elements, head, elements, head + 1, elements.length - head - 1);
        }
    }
      elements[head] = null;
      removeFromHead(1);
    } else {
        // Move from right
        int after = size - i_index;

      // after counts the removed element plus those behind it. When tail-after is not negative,
      // the trailing run is contiguous and moves left in one copy; otherwise it crosses slot 0, so
      // element 0 is carried to the last slot.
      if (tail - after >= 0) {
        System.arraycopy(elements, tail - after + 1, elements, tail - after, after - 1);
    } else {
        System.arraycopy(elements, physical + 1, elements, physical, elements.length - physical - 1);
        if (tail != 0) {
        elements[elements.length - 1] = elements[0];
        System.arraycopy(elements, 1, elements, 0, tail - 1);
      }
    }
      // removeFromTail returns the vacated last slot, which is nulled so the array keeps no stale
      // reference.
      int index = removeFromTail(1);
      elements[index] = null;
    }
      return result;
    }
    }

    public Object removeFirst() {
      if (size == 0) throw new NoSuchElementException();
      // The value is read before removeFromHead, which resets head to 0 when the deque becomes
      // empty.
      Object oldval = elements[head];
      elements[head] = null;
      removeFromHead(1);
      return oldval;
    }

    public Object removeLast() {
      if (size == 0) throw new NoSuchElementException();
      // The slot is found by moving tail back first; removeFromTail returns it even when the deque
      // empties and the indices reset.
      int index = removeFromTail(1);
      Object value = elements[index];
      elements[index] = null;
      return value;
    }

    //----- IndexedCollection

  @Override
  public Object getLast() {
    if (size == 0) throw new NoSuchElementException();
    int index = toPhysicalIndex(size - 1);
    return elements[index];
  }

  public int indexOf(Object i_value) {
    return indexOfFrom(0, i_value);
  }

  /**
   * Scans from logical i_startAt to the end: first from its slot up to tail, or to the array end
   * if the range wraps, then from slot 0 up to tail. Null is matched by identity and other values
   * by i_value.equals. Example: length 8, head 6, size 4, tail 2 and start 0 scan slots 6 and 7,
   * then 0 and 1.
   */
  public int indexOfFrom(int i_startAt, Object i_value) {
    if (size == 0 || i_startAt >= size) {
      return -1;
    }
    int first = toPhysicalIndex(i_startAt);
    int maxPos = first < tail ? tail : elements.length;
    if (i_value == null) {
      for (int i = first; i < maxPos; i++) {
        if (elements[i] == null) {
          return toRelativeIndex(i);
        }
      }
      if (first >= tail) {
        for (int i = 0; i < tail; i++) {
          if (elements[i] == null) {
            return toRelativeIndex(i);
          }
        }
      }
    } else {
      for (int i = first; i < maxPos; i++) {
        if (i_value.equals(elements[i])) {
          return toRelativeIndex(i);
        }
      }
      if (first >= tail) {
        for (int i = 0; i < tail; i++) {
          if (i_value.equals(elements[i])) {
            return toRelativeIndex(i);
          }
        }
      }
    }
    return -1;
  }

  public int copyTo(Object[] i_toArray, int i_startIndex) {
    if (i_toArray == null) {
      Preconditions.checkArgumentMessage(false,
          "{%]6MF");
    }
    // The first copy takes the run from head to the array end, or the whole content if it fits;
    // anything short of size then comes from slot 0. The target needs room for size entries from
    // i_startIndex, and the return value is the count copied.
    int chunk = Math.min(size, elements.length - head);
    System.arraycopy(elements, head, i_toArray, i_startIndex, chunk);

    if (chunk != size) {
      System.arraycopy(elements, 0, i_toArray, i_startIndex + chunk, size - chunk);
    }

    return size;
  }

  @Override
  public Object[] toArray() {
    Object[] result = new Object[size];
    copyTo(result, 0);
    return result;
  }

  //----- Bulk operations

  @Override
  public boolean add(Object value) {
    // Writes into the tail slot and then advances tail, so tail points at the next free slot.
    ensureCapacity(1);
    elements[tail] = value;
    extendTail(1);
    return true;
  }

  @Override
  public boolean addAll(BaseCollection collection) {
    Preconditions.requireNonNull(collection);
    return appendArray(collection.toArray());
  }

  public int removeFirstN(int numToRemove) {
    // Removes at most size elements, one at a time from the front with each slot nulled, and
    // returns the count; size 3 and numToRemove 5 remove and return 3.
    int tailExclusive = Math.min(size, numToRemove);
    for (int i = 0; i < tailExclusive; i++) {
      elements[head] = null;
      removeFromHead(1);
    }
    return tailExclusive;
  }

  @Override
  public int copyKeys(Object[] keysOut) {
    return copyTo(keysOut, 0);
  }

  public boolean appendArray(Object[] elms) {
    if (elms == null || elms.length == 0) {
      return false;
    } else {
      ensureCapacity(elms.length);

      // Elements fill from tail up to the array end, and any remainder wraps to slot 0. Example:
      // length 10, tail 8 and five elements put two in slots 8 and 9 and three in slots 0 to 2.
      int chunk = Math.min(elms.length, elements.length - tail);

      System.arraycopy(elms, 0, elements, tail, chunk);
      if (elms.length > chunk) {
        System.arraycopy(elms, chunk, elements, 0, elms.length - chunk);
      }
      extendTail(elms.length);
      return true;
    }
  }

  /**
   * Raises size to desiredSpace when size is smaller, resizing first if the array is shorter. The
   * new capacity is desiredSpace*3/2 capped by maxCapacityLargeToIgnore, but never below
   * desiredSpace; desired 100 with cap 120 gives max(100, min(150, 120)) = 120.
   */
  public void reserve(int desiredSpace, int maxCapacityLargeToIgnore) {
    if (size < desiredSpace) {
      if (elements.length < desiredSpace) {
        resize(Math.max(desiredSpace, Math.min(desiredSpace * 3 / 2, maxCapacityLargeToIgnore)));
      }
      extendTail(desiredSpace - size);
    }
  }

  //----- Object override

    @Override
    public boolean equals(Object o) {
          // Equal only to another RingDeque with the same size and pairwise equal elements in
          // logical order, with nulls matching nulls; capacity and head position do not matter.
          boolean result = false;
          if (o instanceof RingDeque) {
              RingDeque otherdeque = ((RingDeque) o);
              if (size == otherdeque.size()) {
                  result = true;
                  for (int i = 0; i < size; i++) {
                      Object mine = get(i);
                      Object theirs = otherdeque.get(i);
                      if ((mine == null) ? theirs != null : !mine.equals(theirs)) {
                          result = false;
                          break;
                      }
                  }
              }
          }
          return result;
      }

      //----- Helper methods

  private void resize(int desiredCapacity) {
    // Copy objects to rebuild array
    Object[] newbuffer = new Object[desiredCapacity];
    // Copies the live elements in logical order into a new array of desiredCapacity, splitting at
    // the array end when they wrap, then sets head to 0 and tail to size. Example: length 8, head
    // 6 and size 4 copy slots 6 and 7, then 0 and 1.
    int chunk = Math.min(size, elements.length - head);
    System.arraycopy(elements, head, newbuffer, 0, chunk);

    if (chunk != size) {                          // If requires a copy in 2 parts
      System.arraycopy(elements, 0, newbuffer, chunk, size - chunk);
    }
    head = 0;
    tail = size;
    elements = newbuffer;
  }

  /**
   * Counts the empty slots in the current array and ignores any growth.
   */
  public int freeSpace() {
    return elements.length - size;
  }

  public void trimToSize() {
    // Shrinks the array to exactly size with the same two-part ordered copy as resize.
    if (size != elements.length) {
      // Copy objects to rebuild array
      Object[] newbuffer = new Object[size];

      int chunk = Math.min(size, elements.length - head);

      System.arraycopy(elements, head, newbuffer, 0, chunk);

      if (chunk != size) {                          // If requires a copy in 2 parts
        System.arraycopy(elements, 0, newbuffer, chunk, size - chunk);
      }
      head = 0;
      tail = size;
      elements = newbuffer;
    }
  }

  @Override
  public Object firstKey() {
    if (size == 0) throw new NoSuchElementException();
    return elements[head];
  }

  @Override
  public boolean removeKey(Object i_key) {
    boolean result = false;
    // Only the first match is removed, as located by indexOfFrom from index 0.
    int index = indexOfFrom(0, i_key);
    if (index >= 0) {
      removeAt(index);
      result = true;
    }
    return result;
  }

  public Object offerOrReplace(Object value) {
    Object result = null;
    // With room, or when empty, the value is appended and null is returned. When full, the oldest
    // value at head is replaced and returned, and advance rotates the ring so the new value is
    // last. Example: a full deque of capacity 3 holding a, b, c returns a when offered d and then
    // holds b, c, d.
    if (freeSpace() > 0 || size == 0) {
      add(value);
    } else {
      result = elements[head];
      elements[head] = value;
      advance();
    }
    return result;
  }
}
