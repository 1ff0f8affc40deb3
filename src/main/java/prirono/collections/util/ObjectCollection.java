package prirono.collections.util;

/**
 * A collection interface using object keys.
 */
public interface ObjectCollection
extends BaseCollection
{   public boolean containsAll(BaseCollection values);
    /**
     * Key-based membership and removal, on top of BaseCollection.
     */
    public boolean contains(Object key);
    public boolean removeKey(Object key);
}
