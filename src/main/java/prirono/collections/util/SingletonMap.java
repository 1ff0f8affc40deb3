/*
 * Holds one fixed pair, so size is always 1 and it is never empty. Lookups match the key with
 * equals, or check that both are null, and every cursor call builds a fresh one-shot PairIterator
 * over the pair.
 */
package prirono.collections.util;

public final class SingletonMap implements MapCollection {

   @Override
   public Object transform(Object k) {
      // Any other key gives null, including null when the stored key is not null.
      return containsKey(k) ? value : null;
   }

   @Override
   public int copyKeys(Object[] into) {
      // into must have at least one slot.
      into[0] = key;
      return 1;
   }

   public SingletonMap(Object key,Object value) {
      this.key = key;
      this.value = value;
   }

   @Override
   public Object firstKey() {
      return key;
   }

   @Override
   public BidirectionalIterator listIterator() {
      return new PairIterator(key,value);
   }

   @Override
   public boolean containsKey(Object k) {
      return (k == null) ? (key == null) : k.equals(key);
   }

   @Override
   public CollectionCursor iterator() {
      return listIterator();
   }

   @Override
   public BidirectionalIterator reverseIterator() {
      return listIterator();
   }

   @Override
   public int size() {
      return 1;
   }

   @Override
   public Object[] toArray() {
      return new Object[]{key};
   }

   private final Object key;
   @Override
   public String toString() {
      return "{" + key + "->" + value + "}";
   }

   private Object value;
   @Override
   public boolean isEmpty() {
      return false;
   }

}
