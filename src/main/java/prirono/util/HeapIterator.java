/*
 * Cursor over LocatorHeap's backing array from slot 1 to size, reading the heap's live fields
 * through its package-level accessors. The pending flag means the slot at index has not yet been
 * returned. It starts true, so the first next yields slot 1 without advancing. remove sets it
 * again, so the next call reads whatever the heap has placed in the emptied slot instead of moving
 * past it.
 */
package prirono.util;

import prirono.collections.util.ListIteratorView;

/**
 * Walks the heap's array in slot order. remove() takes the current entry out of the heap.
 */
public final class HeapIterator
  implements ListIteratorView
{
  
  int index;
  Locator current;
  final LocatorHeap heap;
  boolean pending;
   
  @Override public Object next() { final Object ans;
                 if (pending) { pending = false;
                                current = null;
                                ans = LocatorHeap.elementsOf(heap)[index]; }
                 else { index++;
                        ans = LocatorHeap.elementsOf(heap)[index]; }
                 return ans; }
  
  @Override public boolean hasNext() { final boolean ans;
        if (pending) ans = index <= LocatorHeap.sizeOf(heap);
        else ans = index + 1 <= LocatorHeap.sizeOf(heap);
        return ans; }
  
  @Override public Object remove() { final Object ans;
                     // A second remove before next returns the same locator without touching the
                     // heap.
                     if (pending) ans = current;
                     else { pending = true;
          current = LocatorHeap.elementsOf(heap)[index];
          heap.remove(current);
          ans = current; }
                     return ans; }
  
  public HeapIterator(final LocatorHeap theHeap) { heap = theHeap;
           pending = true;
           current = null;
           index = 1; }
  
  @Override public Object current() { return pending?
                              (Object) current:
                              (Object) LocatorHeap.elementsOf(heap)[index]; }
  
  @Override public int size() { return LocatorHeap.sizeOf(heap); }
  
}
