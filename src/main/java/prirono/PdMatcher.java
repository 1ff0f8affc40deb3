package prirono;

import prirono.util.Labeled;

/**
 * Attribute holding the place a node's settings came from. Its values are labeled sources (the
 * settings node a PropertyCollector stores), not strings; ConfigNode reads them as Labeled.
 */
public final class PdMatcher extends NodeAttribute {

    PdMatcher(final String name, final int flags) {
        super(name, flags);
    }

    @Override
    public boolean isValid(final Object value) {
        return value instanceof Labeled;
    }
}
