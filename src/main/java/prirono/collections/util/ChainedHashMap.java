/*
 * Maps object keys to primitive long values with separate chaining. Each bucket holds a singly
 * linked chain of CacheNode, where value is the key, count its cached hash and stamp the long.
 * Absent keys are reported by returning the missing sentinel given at construction, which
 * isMissing tests, and null keys are stored under the private NULL_KEY marker. hashSeed is kept as
 * the XOR of every stored key's hash over a fixed start, so it does not depend on insertion order
 * and serves both hashCode and a quick inequality test in equals.
 */
package prirono.collections.util;

import prirono.util.TextBuffer;

public final class ChainedHashMap {

   public long removeKey(Object key) {
      Object k = maskNull(key);
      int h = k.hashCode();
      int i = bucketIndex(h);
      CacheNode prev = buckets[i], n = buckets[i];
      while (n != null) {
         if ((h == n.count) && ((k == n) || (k.equals(n.value)))) {
            break;
         }
         prev = n;
         n = n.next;
      }
      if (n == null) {
         // A stored value equal to missing cannot be told apart from this.
         return missing;
      }
      // prev equals n only when the match is the chain head, so the bucket slot itself is
      // relinked.
      if (prev == n) {
         buckets[i] = n.next;
      } else {
         prev.next = n.next;
      }
      // XOR with the same hash undoes what put added.
      hashSeed ^= n.count;
      --size;
      return n.stamp;
   }

   volatile CacheNode[] buckets;
   public boolean isMissing(long result) {
      return result == missing;
   }

   public long put(Object key,long value) {
      Object k = maskNull(key);
      int h = k.hashCode();
      int i = bucketIndex(h);
      int count = 0;
      CacheNode node = buckets[i];
      while (node != null) {
         if ((h == node.count) && ((k == node) || (k.equals(node.value)))) {
            // An existing key keeps its node and its place; only the long is replaced, and the old
            // one is returned.
            long oldValue = node.stamp;
            node.stamp = value;
            return oldValue;
         }
         node = node.next;
         count++;
      }
      buckets[i] = new CacheNode(k,h,value,buckets[i]);
      hashSeed ^= h;
      size++;
      // With the defaults of 17 buckets and 0.75, 17*0.75 is 12.75, so inserting the 13th key
      // grows the table to 33 buckets.
      if (size >= threshold * (loadFactor)) {
         resize();
      }
      return missing;
   }

   public long get(Object key) {
      Object k = maskNull(key);
      int h = k.hashCode();
      int i = bucketIndex(h);
      CacheNode n = buckets[i];
      while (n != null) {
         if ((h == n.count) && ((k == n) || (k.equals(n.value)))) {
            return n.stamp;
         }
         n = n.next;
      }
      return missing;
   }

   @Override
   public String toString() {
      TextBuffer sb = new TextBuffer(size * 4 * 2 + 8);
      int i, blen = buckets.length;
      if (size != 0) {
         sb.putChar('{');
         for (i = 0;i < blen;i++) {
            CacheNode j = buckets[i];
            while (j != null) {
               if (j.value == ChainedHashMap.NULL_KEY) {
                  sb.appendOrNull("null");
               } else {
                  sb.appendOrNull(j.value.toString());
               }
               sb.putChar('=');
               sb.appendLong(j.stamp);
               sb.putChar(',');
               j = j.next;
            }
         }
         // Each entry is written with a trailing comma, and the last comma is overwritten by the
         // closing brace; the empty case stays separate because it has no comma to replace.
         sb.setCharAt(sb.length() - 1,'}');
         return sb.toString();
      } else {
         return "{}";
      }
   }

   @Override
   public boolean equals(Object obj) {
      if ((obj == null) || !(obj instanceof ChainedHashMap)) {
         return false;
      }
      if (this == obj) {
         return true;
      }
      ChainedHashMap o = (ChainedHashMap)obj;
      // hashSeed is a XOR over key hashes, so unequal seeds or sizes already mean unequal maps and
      // the walk is skipped.
      if ((hashSeed != o.hashSeed) || (size != o.size)) {
         return false;
      }
      for (int i = 0;i < buckets.length;i++) {
         for (CacheNode j = buckets[i];j != null;j = j.next) {
            int h = j.count;
            // The bucket index comes from the other map's own table length, which may differ from
            // this one.
            int oi = o.bucketIndex(h); // a possibly changed index
            CacheNode i2 = o.buckets[oi];
            while (true) {
               if (i2 == null) {
                  return false;
               }
               if ((h != i2.count) || ((j.value != i2.value) && (!j.value.equals(i2.value)))) {
                  i2 = i2.next;
                  continue;
               }
               if (j.stamp != i2.stamp) {
                  return false;
               }
               break;
            }
         }
      }
      return true;
   }

   public ChainedHashMap(long missing,int initialSize,float loadFactor) {
      threshold = Math.max(initialSize,1);
      this.loadFactor = loadFactor;
      this.missing = missing;
      buckets = new CacheNode[initialSize];
   }

   private void resize() {
      // Grows to twice minus one, never below 2, so 17 becomes 33; threshold is also the new
      // bucket count.
      threshold = Math.max(2,(int)(threshold * (2) - 1));
      CacheNode[] oldbuckets = buckets;
      int i,oldcap = oldbuckets.length;
      buckets = new CacheNode[threshold];
      for (i = 0;i < oldcap;i++) {
         CacheNode j = oldbuckets[i];
         while (j != null) {
            CacheNode next = j.next;
            // Nodes are re-chained by their cached hash, so no key's hashCode is called again.
            int h = bucketIndex(j.count);
            j.next = buckets[h];
            buckets[h] = j;
            j = next;
         }
      }
   }

   public int copyValues(Object[] dest,int start) {
      for (int i = 0, length = buckets.length;i < length;i++) {
         for (CacheNode j = buckets[i];j != null;j = j.next) {
            // Writes keys, not longs, with NULL_KEY turned back into null, in bucket order; dest
            // needs size free slots from start.
            dest[start++] = unmaskNull(j.value);
         }
      }
      return size;
   }

   private Object unmaskNull(Object key) {
      return (key == ChainedHashMap.NULL_KEY) ? null : key;
   }

   @Override
   public int hashCode() {
      return hashSeed;
   }

   public ChainedHashMap(long missing) {
      this(missing,17,0.75F);
   }

   private int bucketIndex(int h) {
      // Java's % keeps the sign of h, so a negative hash is shifted up: -5 with 17 buckets stays
      // -5, then becomes 12.
      h = h % buckets.length;
      return (h < 0) ? (h + buckets.length) : h;
   }

   public Object[] toArray() {
      Object[] retval = new Object[size];
      copyValues(retval,0);
      return retval;
   }

   private Object maskNull(Object key) {
      return key == null ? ChainedHashMap.NULL_KEY : key;
   }

   public int count() {
      return size;
   }

   private final static Object NULL_KEY = new Object();
   private final float loadFactor;
   volatile int size = 0;
   private final long missing;
   /**
    * Starting value of the XOR over key hashes, so an empty map's hashCode is this constant.
    */
   volatile int hashSeed = 0x101010;
   private int threshold;
}
