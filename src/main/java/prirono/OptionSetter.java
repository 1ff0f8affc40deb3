package prirono;

import prirono.collections.util.ChainedHashMap2;

/**
 * Stores each parsed name and value in a map; a later value for a name replaces the earlier one.
 */
public final class OptionSetter implements KeyValueSink
{
    private final ChainedHashMap2 map;

    OptionSetter(final ChainedHashMap2 map)
    {
        this.map = map;
    }

    public void put(final String name, final String joinedValue)
    {
        this.map.put(name, joinedValue);
    }
}
