package prirono;

import prirono.collections.util.MapTable;

/**
 * Sets one attribute to a fixed value on every node it rewrites.
 */
public final class KeyValueAttribute extends Transformer2 {

    private final Object value;
    private final NodeAttribute attribute;

    KeyValueAttribute(final Object value, final NodeAttribute attribute) {
        super(true);
        this.value = value;
        this.attribute = attribute;
    }

    @Override
    protected void collect(final MapTable map, final ConfigNode node) {
        map.put(this.attribute, this.value);
    }
}
