package prirono.collections.util;

/**
 * Chain node of a {@link ObjectHashMap} bucket. key is stored masked, hash is the masked key's
 * hash code, next is the following node of the same bucket.
 */
final class HashEntry
{
    final Object key;
    final int hash;
    Object value;
    HashEntry next;

    HashEntry(final Object key, final int hash, final Object value, final HashEntry next)
    {
	this.key = key;
	this.hash = hash;
	this.value = value;
	this.next = next;
    }

    public String toString()
    {
	return "HashEntry(" + key + "," + value + ")";
    }
}
