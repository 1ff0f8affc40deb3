package prirono;

import prirono.collections.util.ObjectHashMap;

/**
 * Stores each parsed name and value in a map; a later value for a name replaces the earlier one.
 */
public final class OptionSetter implements KeyValueSink
{
    private final ObjectHashMap map;

    OptionSetter(final ObjectHashMap map)
    {
        this.map = map;
    }

    public void put(final String name, final String joinedValue)
    {
        this.map.put(name, joinedValue);
    }
}
