/*
 * Orders two objects by an int result; PooledLinkedMap hands one to its LocatorHeap.
 */
package prirono.collections.util;

public interface Comparison {

   public abstract int compare(Object first,Object second);

}
