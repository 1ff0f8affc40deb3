/*
 * Holds one fixed element as an IndexedCollection of size 1. Membership uses equals, with null
 * handled, and the cursor is a one-shot PairIterator carrying the element and a null value.
 */
package prirono.collections.util;

public final class SingletonSet implements IndexedCollection {

   @Override
   public boolean containsKey(Object k) {
      return (k == null) ? (element == null) : k.equals(element);
   }

   @Override
   public int copyKeys(Object[] into) {
      // into must have at least one slot.
      into[0] = element;
      return 1;
   }

   @Override
   public Object getLast() {
      return element;
   }

   public SingletonSet(Object value) {
      element = value;
   }

   @Override
   public CollectionCursor iterator() {
      return new PairIterator(element,null);
   }

   @Override
   public Object[] toArray() {
      return new Object[]{element};
   }

   @Override
   public Object firstKey() {
      return element;
   }

   @Override
   public boolean isEmpty() {
      return false;
   }

   @Override
   public int size() {
      return 1;
   }

   @Override
   public Object get(int pos) {
      // pos is ignored, so any index, even one out of range, returns the element.
      return element;
   }

   private final Object element;
   @Override
   public String toString() {
      return "[" + element + "]";
   }

}
