/*
 * Walks an ExpiringMap through the cursor of its inner key-to-Link map. next and current yield
 * keys, and the value calls unwrap the Link's value. remove drops the pair from the inner map and
 * also unlinks it from the owner's ring so the two stay in step, without calling onRemove.
 */
package prirono.collections.util;

public final class ExpiringMapIterator implements BidirectionalView {

   @Override
   public Object currentValue() {
      return ((Link)inner.currentValue()).value;
   }

   @Override
   public Object remove() {
      Link curLink = (Link)inner.currentValue();
      Object retval = curLink.value;
      inner.remove();
      map.unlink(curLink);
      return retval;
   }

   public ExpiringMapIterator(ExpiringMap other) {
      map = other;
      inner = map.map.last();
   }

   @Override
   public Object nextValue() {
      return ((Link)inner.nextValue()).value;
   }

   @Override
   public Object current() {
      return inner.current();
   }

   @Override
   public boolean hasNext() {
      return inner.hasNext();
   }

   @Override
   public Object next() {
      return inner.next();
   }

   final ExpiringMap map;
   final BidirectionalView inner;
   @Override
   public int size() {
      return inner.size();
   }

}
