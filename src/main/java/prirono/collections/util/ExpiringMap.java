/*
 * Maps keys to values that lapse once timeout milliseconds have passed since they were stored or
 * last refreshed. map holds key to Link, and the same Links form a circular doubly linked list
 * with head as the oldest. New or refreshed links go at the tail, so times rise from head onward
 * as long as clock readings do not decrease. Most calls first evict up to two stale links from
 * head, and the size-like calls evict all of them, so stale entries are dropped lazily. Eviction
 * runs the onRemove hook; removing a live key through remove or the iterator does not.
 */
package prirono.collections.util;

import prirono.Log2;
import prirono.Preconditions;
import prirono.TimeSource;

public final class ExpiringMap implements MapCollection {

   @Override
   public final Object[] toArray() {
      int i;
      Link j;
      expireAll();
      Object[] retval = new Object[this.map.size()];
      // Follows the ring from head for exactly size links, giving keys oldest first.
      for (j = head, i = 0;i < retval.length;i++) {
         retval[i] = j.key;
         j = j.next;
      }
      return retval;
   }

   boolean unlink(Link victim) {
      if (head == victim) {
         // A link whose next is itself is the only one, so head is cleared and the link's own
         // pointers are left as they are.
         if (head == head.next) {
            head = null;
            return false;
         } else {
            head = head.next;
         }
      }
      (victim.prev).next = victim.next;
      (victim.next).prev = victim.prev;
      return true;
   }

   public final Object remove(Object key) {
      long nowstamp = clock.nowMillis();
      expire(nowstamp,2);
      Link x = (Link)map.transform(key);
      // A key that is already stale is evicted, with onRemove, and reported absent instead of
      // being returned.
      if ((x != null) && (x.time < nowstamp - timeout)) {
         evict(x);
         return null;
      }
      return removeEntry(key);
   }

   @Override
   public final int copyKeys(Object[] into) {
      return copyKeysTo(into,0);
   }

   public final Object put(Object key,Object value) {
      long nowstamp = clock.nowMillis();
      Link x = (Link)map.transform(key);
      if (x == null) {
         x = new Link(key,value,nowstamp);
         insertLast(x);
         map.put(key,x);
         expire(nowstamp,2);
         return null;
      }
      Object val = x.value;
      // Freshness is judged before any refresh, against the same clock reading.
      boolean current = x.time >= (nowstamp - timeout);
      if (current) {
         // With refreshOnAccess off, overwriting a live value keeps its original expiry time.
         if (refreshOnAccess) {
            touch(x,nowstamp);
         }
      } else {
         // A stale link always gets the new time, even when reads do not refresh.
         touch(x,nowstamp);
      }
      expire(nowstamp,2);
      x.value = value;
      // A revived stale entry counts as a new insert: its old value goes to onRemove and null is
      // returned.
      if (!current) {
         onRemove(key,val);
         val = null;
      }
      return val;
   }

   private Link oldestLive() {
      long nowstamp = clock.nowMillis();
      long cutoff = nowstamp - timeout;
      expire(nowstamp,2);
      while (head != null) {
         Link retval = head;
         if (retval.time >= cutoff) {
            return retval;
         }
         evict(retval);
      }
      return null;
   }

   private boolean evict(Link victim) {
      Link mine = (Link)map.remove(victim.key);
      unlink(victim);
      // The map must have held this very link; otherwise verify runs and the mismatch is reported
      // through checkArgumentMessage with a false condition.
      if (mine != victim) {
         verify();
         Preconditions.checkArgumentMessage(false,"{%]jHj" + victim + "{%]uEM" + mine);
      }
      onRemove(victim.key,victim.value);
      return true;
   }

   public final boolean verify() {
      // Checks that the ring and the map agree: each link is the map's entry for its key,
      // neighbour pointers point back, and the ring has exactly map.size() links. Any break is
      // logged at level 5 and gives false.
      if (map.checkIntegrity()) {
         if (head != null) {
            int count = map.size();
            Link j = head;
            int i = 0;
            do {
               i++;
               Object key = j.key;
               Object inList = map.transform(key);
               if (inList != j) {
                  Log2.log((Object)("{%]c9+" + j + "{%]p98" + inList + "{%]xw5"),5,"{%]InI");
                  return false;
               }
               if ((j.next == null) || (j.next.prev != j)) {
                  Log2.log((Object)("{%]c9+" + inList + "{%]fSl" + j.next),5,"{%]InI");
                  return false;
               }
               if ((j.prev == null) || (j.prev.next != j)) {
                  Log2.log((Object)("{%]c9+" + inList + "{%]Pvl" + j.prev),5,"{%]InI");
                  return false;
               }
               // Ends the walk of a ring that keeps going without getting back to head.
               if (i > count) {
                  Log2.log((Object)("{%]mzF" + j),5,"{%]InI");
                  return false;
               }
               j = j.next;
            } while (j != head);
            if (i == count) {
               return true;
            } else {
               Log2.log((Object)("{%]Eu/" + count + "{%]p98" + i),5,"{%]InI");
               return false;
            }
         } else if (map.isEmpty()) {
            return true;
         } else {
            Log2.log((Object)("{%]KU6" + map.size()),5,"{%]InI");
            return false;
         }
      }
      return false;
   }

   private void expire(long nowstamp,int startat) {
      long previous = nowstamp - timeout;
      Link x = head;
      int count = 0;
      if (head != null) {
         do {
            // Because times rise from head, the first live link ends the scan. After eviction
            // x.next is still the old successor, which is now head.
            if (x.time < previous) {
               evict(x);
               x = x.next;
            } else {
               return;
            }
            // startat caps evictions per call: 2 keeps ordinary calls cheap, and expireAll passes
            // map.size() to clear every stale link.
            count++;
         } while ((head != null) && (count < startat));
      }
   }

   /**
    * The link goes just before head, at the tail. In an empty list it becomes a one-link ring
    * pointing to itself.
    */
   private void insertLast(Link x) {
      if (head == null) {
         head = x;
         x.next = x;
         x.prev = x;
      } else {
         x.next = head;
         x.prev = head.prev;
         (head.prev).next = x;
         head.prev = x;
      }
   }

   @Override
   public final Object transform(Object key) {
      long nowstamp = clock.nowMillis();
      expire(nowstamp,2);
      Link x = (Link)map.transform(key);
      if (x == null) {
         return null;
      }
      // expire only looked at up to two heads, so a stale key further along is caught here.
      if (x.time < nowstamp - timeout) {
         evict(x);
         return null;
      }
      if (refreshOnAccess) {
         // With refreshOnAccess, a read moves the link to the tail with the new time.
         touch(x,nowstamp);
      }
      return x.value;
   }

   private Object removeEntry(Object key) {
      // Drops the link from both map and ring without calling onRemove.
      Link victim = (Link)map.remove(key);
      if (victim == null) {
         return null;
      }
      unlink(victim);
      return victim.value;
   }

   @Override
   public final boolean equals(Object other) {
      if (!(other instanceof ExpiringMap)) {
         return false;
      }
      // Compares only the inner key-to-Link maps; Link equality looks at key and value, not time.
      return map.equals(((ExpiringMap)other).map);
   }

   /**
    * Runs after a link leaves through eviction or a stale put, with the departing key and value.
    */
   protected void onRemove(Object key,Object value) {}

   public final BidirectionalView entrySet() {
      expireAll();
      return new ExpiringMapIterator(this);
   }

   @Override
   public final boolean containsKey(Object key) {
      long nowstamp = clock.nowMillis();
      expire(nowstamp,2);
      Link x = (Link)map.transform(key);
      if (x == null) {
         return false;
      }
      if (x.time < nowstamp - timeout) {
         evict(x);
         return false;
      }
      if (refreshOnAccess) {
         touch(x,nowstamp);
      }
      return true;
   }

   public final int copyKeysTo(Object[] target,int start) {
      expireAll();
      int i;
      Link j;
      if (head != null) {
         i = start;
         j = head;
         do {
            // target needs room for every live key from start; the count written is returned.
            target[(i++)] = j.key;
            j = j.next;
         } while (j != head);
         return i - start;
      } else {
         return 0;
      }
   }

   public final BidirectionalView entries() {
      expireAll();
      return new ExpiringMapIterator(this);
   }

   @Override
   public final boolean isEmpty() {
      expireAll();
      return map.isEmpty();
   }

   @Override
   public final int hashCode() {
      return map.hashCode();
   }

   public final void expireAll() {
      expire(clock.nowMillis(),map.size());
   }

   @Override
   public final int size() {
      expireAll();
      return map.size();
   }

   public ExpiringMap(TimeSource clock,int buckets,long timeout,boolean accessOnly) {
      Preconditions.checkArgument(clock != null);
      // A zero timeout is allowed; then anything stamped before the current millisecond is stale.
      Preconditions.checkArgument(timeout >= 0);
      this.clock = clock;
      map = new ObjectHashMap(buckets);
      this.timeout = timeout;
      // accessOnly true turns off refresh both on reads and on overwriting a live value.
      refreshOnAccess = !accessOnly;
   }

   private boolean touch(Link x,long nowstamp) {
      x.time = nowstamp;
      // A refresh moves the link to the tail, which keeps the ring ordered by time.
      unlink(x);
      insertLast(x);
      return true;
   }

   @Override
   public CollectionCursor iterator() {
      return entries();
   }

   @Override
   public final Object firstKey() {
      // Stale heads are evicted first, so this is the oldest key still live.
      Link tmp = oldestLive();
      return (tmp == null) ? null : tmp.key;
   }

   @Override
   public BidirectionalIterator listIterator() {
      return entries();
   }

   public ExpiringMap(TimeSource clock,long timeout,boolean accessOnly) {
      this(clock,(int)(17),timeout,accessOnly);
   }

   final ObjectHashMap map;

   private Link head;

   @Override
   public BidirectionalIterator reverseIterator() {
      return entrySet();
   }

   private final boolean refreshOnAccess;
   private long timeout;
   private final TimeSource clock;
}
