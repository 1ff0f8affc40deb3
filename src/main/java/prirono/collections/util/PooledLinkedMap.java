/*
 * Keeps key-value pairs both in a hash index and in a LocatorHeap ordered by the given Comparison,
 * with one Locator node per key shared by both structures. Each node holds the map key in its
 * value slot and the map value in its key slot, so getValue yields keys and getKey yields values
 * throughout. Up to sixteen freed nodes are kept in pool for newNode to reuse. Heap order drives
 * firstKey and poll, while cursors and key copies follow the index.
 */
package prirono.collections.util;

import prirono.util.HeapLocator;
import prirono.util.Locator;
import prirono.util.LocatorHeap;

public final class PooledLinkedMap implements MapCollection {

   public Object put(Object k,Object v) {
      Object retval = null;
      Locator old = (Locator)index.transform(k);
      if (old != null) {
         // An existing key keeps its node in both structures; only the value slot changes before
         // restoreAt is applied to that node in the heap.
         retval = old.replaceKey(v);
         order.restoreAt(old);
      } else {
         Locator fresh = newNode(k,v);
         index.put(k,fresh);
         order.insertLocator(fresh);
      }
      return retval;
   }

   private Locator newNode(Object k,Object v) {
      Locator retval;
      if (pool.isEmpty()) {
         // HeapLocator takes the value first and the key second, matching the swapped slots.
         retval = new HeapLocator(v,k);
      } else {
         // Takes the most recently pooled node; recycle cleared both of its slots.
         retval = (Locator)pool.removeLast();
         retval.setValue(k);
         retval.replaceKey(v);
      }
      return retval;
   }

   @Override
   public BidirectionalIterator reverseIterator() {
      return index.last();
   }

   public PooledLinkedMap(Comparison cmp) {
      order = new LocatorHeap(cmp);
   }

   @Override
   public boolean isEmpty() {
      return index.isEmpty();
   }

   @Override
   public Object transform(Object k) {
      Locator n = (Locator)index.transform(k);
      // getKey reads the value slot, as the slots are swapped.
      return (n == null) ? null : n.getKey();
   }

   @Override
   public Object firstKey() {
      Locator tmp = order.top();
      // Reads the heap top's key through getValue; null means empty or a stored null key.
      return (tmp == null) ? null : tmp.getValue();
   }

   @Override
   public Object[] toArray() {
      Object[] retval = new Object[size()];
      copyKeysTo(retval,0);
      return retval;
   }

   public Object remove(Object k) {
      Object retval = null;
      Locator node = (Locator)index.remove(k);
      if (node == null) {
         retval = null;
      } else {
         order.remove(node);
         // The value is read before recycle clears both slots.
         retval = node.getKey();
         recycle(node);
      }
      return retval;
   }

   @Override
   public boolean containsKey(Object k) {
      return index.containsKey(k);
   }

   @Override
   public CollectionCursor iterator() {
      return listIterator();
   }

   @Override
   public int copyKeys(Object[] into) {
      return copyKeysTo(into,0);
   }

   public int copyKeysTo(Object[] target,int start) {
      // Keys come in the index's own order, not heap order.
      return index.copyKeysInto(target,start);
   }

   @Override
   public int size() {
      return index.size();
   }

   @Override
   public BidirectionalIterator listIterator() {
      return index.first();
   }

   private void recycle(Locator victim) {
      // Once 16 nodes are pooled, further freed nodes are not kept.
      if (pool.size() < PooledLinkedMap.POOL_SIZE) {
         pool.add(victim);
         victim.replaceKey(null);
         victim.setValue(null);
      }
   }

   public Object peekHead() {
      return order.peekKey();
   }

   /**
    * Returns the key at the heap top, or null when empty, which also matches a null key. The key
    * is read before recycle clears the node. index.remove is the same call remove() uses to drop a
    * key.
    */
   public Object poll() {
      Object retval = null;
      if (order.isEmpty()) {
         retval = null;
      } else {
         Locator node = order.removeTop();
         retval = node.getValue();
         recycle(node);
         index.remove(retval);
      }
      return retval;
   }

   private final ObjectHashMap index = new ObjectHashMap();
   private final LocatorHeap order;
   private final static int POOL_SIZE = 16;
   private final RingDeque pool = new RingDeque(PooledLinkedMap.POOL_SIZE);

}
