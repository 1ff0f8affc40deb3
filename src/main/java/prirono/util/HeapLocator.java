/*
 * Mutable entry for LocatorHeap holding a key, a value, the owning heap and the entry's slot. The
 * heap rewrites index and heap as it moves, inserts or removes entries, and the public constructor
 * starts index at -1. isInHeap compares by reference, so isInHeap(null) is true only for a
 * detached locator, which insertLocator requires.
 */
package prirono.util;

public final class HeapLocator
  implements Locator
{
  private int index;
  private Object heap,key,value;
  
  @Override public final int getIndex() { return index; };
  
  @Override public final void setIndex(final int i) { index = i; };

  public HeapLocator(final Object k,final Object v) { this(k,v,-1); };

  @Override public final Object replaceKey(final Object k) { final Object ans = key;
                                                       key = k;
                                                       return ans; };
  
  @Override public final String toString()
  { return "LocatorImpl(" + key + ", " + value + ") in heap " + heap + "[" + index + "]"; }
  
  @Override public final void setHeap(final Object h) { heap = h; };
  
  HeapLocator(final Object k,final Object theValue,final int i) { key = k;
                                        value = theValue;
                                        index = i; }
  
  @Override public final Object getValue() { return value; };
  
  @Override public final Object getKey() { return key; };
  
  @Override public final boolean isInHeap(final Object check) { return heap == check; };
  
  @Override public final void setValue(final Object v) { value = v; }
  
}
