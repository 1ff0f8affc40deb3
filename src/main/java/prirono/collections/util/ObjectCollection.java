package prirono.collections.util;

/**
 * A collection interface using object keys.
 */
public interface ObjectCollection
extends BaseCollection
{   public boolean addAll(BaseCollection values);
    /**
     * Adding and key-based removal, on top of BaseCollection.
     */
    public boolean add(Object key);
    public boolean removeKey(Object key);
}
