/*
 * Walks an ArrayMap from its first pair, reading keys and values by index from the owner's deques.
 * It starts in pair mode, before the first pair. The first advance leaves pair mode without moving
 * index, so next() then yields the pair at 0, and later advances bump index. remove drops the pair
 * at index and returns to pair mode, so the following advance lands on whatever slid into that
 * slot.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

public final class ArrayMapIterator implements BidirectionalView {

   @Override
   public Object currentValue() {
      // In pair mode this is the last removed value, or null before the first advance.
      return inPairMode ? currentValue : owner.values.get(index);
   }

   @Override
   public Object nextValue() {
      advance();
      return currentValue();
   }

   public ArrayMapIterator(ArrayMap owner) {
      this.owner = owner;
      index = 0;
      inPairMode = true;
   }

   @Override
   public boolean hasNext() {
      boolean retval = true;
      if (inPairMode) {
         if (index >= owner.keys.size()) {
            retval = false;
         }
      } else if ((index + 1) >= owner.keys.size()) {
         retval = false;
      }
      return retval;
   }

   @Override
   public Object remove() {
      if (inPairMode) {
         // Nothing is removed before the first advance or twice in a row.
         return currentValue;
      }
      inPairMode = true;
      Object exKey = owner.keys.removeAt(index);
      currentKey = exKey;
      Object exVal = owner.values.removeAt(index);
      currentValue = exVal;
      return currentValue;
   }

   @Override
   public Object next() {
      advance();
      return current();
   }

   final ArrayMap owner;
   private Object currentKey;
   private Object currentValue;
   @Override
   public Object current() {
      return inPairMode ? currentKey : owner.keys.get(index);
   }

   private void advance() {
      if (!hasNext()) {
         throw new NoSuchElementException();
      } else {
         if (inPairMode) {
            inPairMode = false;
            currentValue = null;
            currentKey = null;
         } else {
            index++;
         }
      }
   }

   private int index;
   @Override
   public int size() {
      return owner.keys.size();
   }

   private boolean inPairMode;
}
