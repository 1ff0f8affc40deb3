/*
 * Linked list node whose value and count are fixed at construction, while stamp and next are
 * volatile and may change.
 */
package prirono.collections.util;

public final class CacheNode
{
    final Object value;
    final int count;

    volatile long stamp;
    volatile CacheNode next;

    CacheNode(final Object value, final int count, final long stamp, final CacheNode next)
    {
	this.value = value;
	this.count = count;
	this.stamp = stamp;
	this.next = next;
    }

}
