/*
 * A growable list of ints kept in an array whose first size entries hold the values. add grows the
 * array by half, at least to 2, when it is full, and clear and trimToSize adjust size and
 * capacity. swapEntries and compareRange let index-based sorting through RangeComparer reorder and
 * compare entries in place, and isSorted checks the order.
 */
package prirono.util;

import prirono.collections.util.Comparisons;

public final class IntList implements RangeComparer {
    private int[] values;
    private int size = 0;

    /**
     * Compares each neighbour pair and stops at the first violation; lists of zero or one element
     * count as sorted. With noDuplicates the IntOrder tests also reject equal neighbours.
     */
    public boolean isSorted(boolean ascending, boolean noDuplicates) {
      boolean result = true;
      if(ascending) {
     if(noDuplicates) {
         for (int i = 1; i < size; i++) {
           if (IntOrder.greaterOrEqual(values[i - 1], values[i])) {
             result = false;
             break;
         }
         }
     }
      else {
         // Without noDuplicates only a strict drop fails, so equal neighbours pass.
         for (int i = 1; i < size; i++) {
           if(values[i - 1] > values[i]) {
             result = false;
             break;
           }
      }
     }
      }
        else{
          if(noDuplicates) {
            for(int i = 1; i < size; i++) {
              if(IntOrder.lessOrEqual(values[i - 1], values[i])) {
                result = false;
                break;
              }
            }
          }
          else{
            for(int i = 1; i < size; i++) {
              if(values[i - 1] < values[i]) {
                result = false;
                break;
              }
            }
          }
        }
      return result;
    }

    /**
     * Empties the list; the capacity is kept.
     */
    public void clear() {
        size = 0;
    }

    public void add(int value) {
        ensureCapacity();
        values[size++] = value;
    }

    /**
     * The argument is the starting capacity, not a count of values; size starts at 0.
     */
    public IntList(int size){
        values = new int[size];
    }

    private void grow(int newLen){
        int[] temp = new int[newLen];
        System.arraycopy(values, 0, temp, 0, size);
        values = temp;
    }

    /**
     * Afterwards capacity equals size, so the next add must grow the array again.
     */
    public void trimToSize(){
        int[] temp = new int[size];
        System.arraycopy(values, 0, temp, 0, size);     
        values = temp;
    }

    private void ensureCapacity() {
        if(size == values.length) {
            // Growth from capacity 0 goes to 2, then 3, 4, 6 and 9; the minimum of 2 keeps small
            // capacities growing, since 0*3/2 and 1*3/2 would not grow.
            grow(Math.max(values.length * 3 / 2, 2));
      }   
    }

    @Override
    public void swapEntries(int i, int j) {
        int n = values[i];
        values[i] = values[j];
        values[j] = n;
    }

    @Override
    public String toString(){
        return StringFormat.intRangeToString(values, 0, size);
    }

    /**
     * Only the array bounds are checked, so callers must keep the index below size.
     */
    public int get(int index){
        return values[index];
    }

    @Override
    public int compareRange(int i, int j) {
	return Comparisons.compareInt(values[i], values[j]);
    }
}
