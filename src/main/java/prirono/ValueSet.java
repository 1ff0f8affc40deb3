/*
 * Holds two or more config nodes in a fixed array. It prints them as a braced list and compares
 * its elements with those of any AddressSet. It caches an additive hash and groups the nodes by
 * their string value into sorted routes.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.Comparisons;
import prirono.collections.util.RingDeque;
import prirono.util.ArrayUtils;
import prirono.util.TextAppender;

public final class ValueSet extends AddressSet
{
    /**
     * 0 means not yet computed; hashCode never stores 0.
     */
    int cachedHash = 0;
    private final ConfigNode[] values;


    private ValueSet(ConfigNode[] vals)
    {
        this.values = vals;
        Preconditions.checkArgument(vals.length > 1);
    }

    @Override
    public int hashCode()
    {
        if (this.cachedHash != 0)
            return this.cachedHash;
        else
        {
            // Summing makes the hash independent of element order; a sum of 0 is replaced so the
            // cache is used next time.
            int result = 130873;

            for (int i = 0; i < this.values.length; ++i)
                result += this.values[i].hashCode();

            if (result == 0)
                result = 42845582;

            this.cachedHash = result;
            return result;
        }
    }

    @Override
    public EntryListBase getRoutes()
    {
        ObjectHashMap counter = new ObjectHashMap();

        // Nodes with equal getValue strings share one deque and keep their array order within it.
        for (ConfigNode value1 : this.values)
        {
            String key = value1.getValue();
            RingDeque counts = (RingDeque) counter.transform(key);

            if (counts == null)
            {
                counts = new RingDeque();
                counter.put(key, counts);
            }

            counts.add(value1);
        }

        String[] keys = new String[counter.size()];

        counter.copyKeys(keys);
        // Sorting gives routes in string order, whatever order the hash map holds.
        ArrayUtils.sort(keys, Comparisons.STRING_ORDER);
        return new EntryList(this, keys, counter);
    }

    @Override
    public TextAppender transform(TextAppender builder)
    {
        // Example: two nodes a and b print as {a,b}.
        builder.appendChar('{');

        for (int i = 0; i < this.values.length; ++i)
        {
            if (i >= 1)
                builder.appendChar(',');

            builder.appendObject(this.values[i]);
        }

        builder.appendChar('}');
        return builder;
    }

    @Override
    public ConfigNode[] getElements()
    {
        // Returns the backing array itself, not a copy.
        return this.values;
    }

    @Override
    public void copyElementsTo(ConfigNode[] target)
    {
        // The target must hold at least size() elements, or arraycopy throws.
        System.arraycopy(this.values, 0, target, 0, this.values.length);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AddressSet))
            return false;
        else
        {
            AddressSet other = (AddressSet) obj;

            return ArrayUtils.equalsArrays(this.values, other.getElements());
        }
    }

    ValueSet(ConfigNode[] vals, ValueSet unused)
    {
        this(vals);
    }

    @Override
    public int size()
    {
        return this.values.length;
    }
}
