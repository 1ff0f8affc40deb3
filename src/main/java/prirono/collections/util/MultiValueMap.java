/*
 * Maps each key to an ObjectSet of its values, creating the set on first put and removing the key
 * once its set empties, so no stored set is empty. Size, iteration, copyKeys, toArray and firstKey
 * all work on keys, not on values.
 */
package prirono.collections.util;

import prirono.Preconditions;

public final class MultiValueMap implements BaseCollection, Transformer2
{

    private final ObjectHashMap map = new ObjectHashMap();

    public boolean put(final Object key, final Object value)
    {
        ObjectSet set = (ObjectSet)map.transform(key); // There is never null values!
        if (set==null)
            {
                set = new ObjectSet();
                map.put(key, set);
            }
        // True only when the value was not already in this key's set.
        return set.add(value);
    }

    public boolean removeEntry(final Object key, final Object value)
    {
        ObjectSet set = (ObjectSet)map.transform(key);
        if (set==null)
            return false;
        else
            {
                boolean result = set.removeKey(value); // ObjectSet is always non-null!
                if (result==false)
                    return false;
                // Dropping the key here is what lets setFor require a non-empty set.
                if (set.isEmpty())
                    map.remove(key);
                return true;
            }
    }

    public BidirectionalView keyIterator()
    {
        return map.first();
    }

    public CollectionCursor iterator()
    {
        return keyIterator();
    }

    public BaseCollection setFor(final Object key)
    {
        final ObjectSet result = (ObjectSet)map.transform(key);
        // Null for an unknown key; an empty set would mean removeEntry's rule was broken, and it
        // fails the argument check.
        Preconditions.checkArgument((result==null)||(!result.isEmpty()));
        return result;
    }

    public Object transform(final Object key)
    {
        return setFor(key);
    }

    public int size()
    {
        return map.size();
    }

    public boolean isEmpty()
    {
	return map.isEmpty();
    }

    public boolean containsKey(final Object key)
    {
        return map.transform(key)!=null;
    }

    public BidirectionalView entryIterator()
    {
    	return map.last();
    }


    public int copyKeys(final Object[] a)
    {
        return map.copyKeysInto(a, 0);
    }

    public Object[] toArray()
    {
        return map.toArray();
    }

    public Object firstKey()
    {
        return map.firstKey();
    }

}
