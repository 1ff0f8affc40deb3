/*
 * Keeps a map as two parallel RingDeques, keys and values, where slot i of each forms one pair.
 * Lookup and removal find a key with indexOf and then act on the same index in both deques, so
 * every change must touch both to keep them aligned. ArrayMapIterator reads the package-private
 * deques directly, and every cursor method returns that same front-to-back walker. The
 * Transformer2 side serves both as key lookup and as text rendering.
 */
package prirono.collections.util;

import prirono.util.TextAppender;
import prirono.util.TextBuffer;
import prirono.util.Transformer2;

public final class ArrayMap implements MapTable,Transformer2 {

   @Override
   public Object remove(Object k) {
      // Linear search. A missing key gives null, which cannot be told apart from a stored null
      // value.
      int i = keys.indexOf(k);
      if (i < 0) {
         return null;
      } else {
         // Both deques drop the same slot so later pairs shift together; the value from the second
         // removal is returned.
         keys.removeAt(i);
         return values.removeAt(i);
      }
   }

   public void putAllEntries(BidirectionalIterator from) {
      // Each next() moves the source cursor, and currentValue() then reads the value of that same
      // pair.
      while (from.hasNext()) {
         keys.add(from.next());
         values.add(from.currentValue());
      }
   }

   @Override
   public TextAppender transform(TextAppender dest) {
      // Renders as {k1=v1,k2=v2}; an empty map gives {}.
      dest.appendChar('{');
      for (int i = 0;i < keys.size();i++) {
         if (i != 0) {
            dest.appendChar(',');
         }
         Object key = keys.get(i);
         Object value = values.get(i);
         dest.appendObject(key).appendChar('=').appendObject(value);
      }
      dest.appendChar('}');
      return dest;
   }

   @Override
   public int copyKeys(Object[] into) {
      return keys.copyKeys(into);
   }

   @Override
   public Object transform(Object k) {
      int i = keys.indexOf(k);
      if (i < 0) {
         return null;
      }
      return values.get(i);
   }

   @Override
   public BidirectionalView last() {
      return new ArrayMapIterator(this);
   }

   @Override
   public Object put(Object k,Object newValue) {
      // Appends without looking for the key, so putting an existing key adds a second pair; always
      // returns null.
      keys.add(k);
      values.add(newValue);
      return null;
   }

   @Override
   public String toString() {
      // Starts the buffer at 32 chars per pair, so 3 pairs give 96.
      TextBuffer buff = new TextBuffer(keys.size() * 32);
      return (transform(buff)).toString();
   }

   public ArrayMap() {
      this(4);
   }

   public ArrayMap(int capacity) {
      keys = new RingDeque(capacity);
      values = new RingDeque(capacity);
   }

   public Object valueAt(int i) {
      return values.get(i);
   }

   @Override
   public Object[] toArray() {
      return keys.toArray();
   }

   @Override
   public BidirectionalView first() {
      return new ArrayMapIterator(this);
   }

   @Override
   public BidirectionalIterator listIterator() {
      return first();
   }

   @Override
   public BidirectionalIterator reverseIterator() {
      return last();
   }

   final RingDeque keys;

   @Override
   public Object firstKey() {
      return keys.firstKey();
   }

   @Override
   public void putAll(MapCollection other) {
      if ((other != null) && (!other.isEmpty())) {
         // Reads the other map's pairs through its reverseIterator; a null or empty map adds
         // nothing.
         putAllEntries(other.reverseIterator());
      }
   }

   public Object keyAt(int i) {
      return keys.get(i);
   }

   @Override
   public int size() {
      return keys.size();
   }

   @Override
   public boolean containsKey(Object k) {
      return keys.containsKey(k);
   }

   @Override
   public CollectionCursor iterator() {
      return first();
   }

   @Override
   public boolean isEmpty() {
      return keys.isEmpty();
   }

   final RingDeque values;
}
