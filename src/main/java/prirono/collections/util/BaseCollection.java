/*
 * Declares the queries shared by the collections here: size and emptiness, key membership, first
 * key, cursors and copying keys out. EMPTY reuses IndexedCollection.EMPTY_INDEXED.
 */
package prirono.collections.util;

public interface BaseCollection {

   public abstract int copyKeys(Object[] into);

   public abstract CollectionCursor iterator();

   public abstract boolean containsKey(Object k);

   public abstract int size();

   public abstract boolean isEmpty();

   public abstract Object firstKey();

   public abstract Object[] toArray();

   public static final BaseCollection EMPTY = IndexedCollection.EMPTY_INDEXED;

}
