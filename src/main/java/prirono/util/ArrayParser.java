/*
 * Splits the text on the separator, parses every piece with the element parser and returns the
 * results as an Object array, whose length must lie between minCount and maxCount inclusive.
 */
package prirono.util;

/**
 * Parses a string containing a list of items,
 * separated by a separator character.
 */
public final class ArrayParser implements ValueLookup {
    final ValueLookup elementParser;
    final char separator;
    final int minCount;
    final int maxCount;

    public ArrayParser(ValueLookup elementParser, char separator) {
        // This constructor sets no real count bounds, so any number of elements from zero to
        // Integer.MAX_VALUE is accepted.
        this(elementParser, separator, 0, Integer.MAX_VALUE);
    }

    public ArrayParser(ValueLookup elementParser, char separator, int minCount, int maxCount) {
        this.elementParser = elementParser;
        this.separator = separator;
        this.minCount = minCount;
        this.maxCount = maxCount;
    }

    @Override
    public Object lookup(String text) throws LocatedException {
        String[] stringValues = StringFormat.split(text, separator, false);
        Object[] values = new Object[stringValues.length];
        for (int i = 0; i < stringValues.length; i++) {
            values[i] = elementParser.lookup(stringValues[i]);
        }
        // The count is checked only after every element has parsed, so an element error is
        // reported before a count error.
        if (values.length < minCount)
            throw new LocatedException("Too few elements. Needs at least "+minCount);
        if (values.length > maxCount)
            throw new LocatedException("Too many elements. Needs at most "+maxCount);
        return values;
    }
}
