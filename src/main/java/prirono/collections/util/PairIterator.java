package prirono.collections.util;

/**
 * One-shot cursor over a single pair. hasNext stays true until next or nextValue is called once;
 * current and currentValue never change.
 */
public final class PairIterator implements BidirectionalIterator {

   @Override
   public Object next() {
      accessed = true;
      return key;
   }

   @Override
   public Object nextValue() {
      accessed = true;
      return value;
   }

   @Override
   public Object currentValue() {
      return value;
   }

   @Override
   public Object current() {
      return key;
   }

   @Override
   public boolean hasNext() {
      return accessed == false;
   }

   @Override
   public int size() {
      return 1;
   }

   private final Object key;
   private Object value;
   public PairIterator(Object key,Object value) {
      this.key = key;
      this.value = value;
      accessed = false;
   }

   private boolean accessed;
}
