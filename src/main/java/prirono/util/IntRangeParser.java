/*
 * Parses an integer and rejects any value outside min..max, with a message that names only the
 * bounds that are not the int extremes.
 */
package prirono.util;

/**
 * Parses an integer within a range.
 */
public final class IntRangeParser implements ValueLookup {
    final int min;
    final int max;

    /**
     * Both bounds sit at the int extremes, so every value that XmlValues.parseInt accepts passes
     * the range check.
     */
    public IntRangeParser() {
        min = Integer.MIN_VALUE;
        max = Integer.MAX_VALUE;
    }

    @Override
    public Object lookup(String text) throws LocatedException {
        int intValue = XmlValues.parseInt(text);
        if (intValue < min || intValue > max) {
            if (min != Integer.MIN_VALUE && max != Integer.MAX_VALUE) {
                throw new LocatedException("Must be a number between " + min + " and " + max);
            } else if (min != Integer.MIN_VALUE) {
                throw new LocatedException("Must be a number larger than or equal to " + min);
            } else if (max != Integer.MAX_VALUE) {
                throw new LocatedException("Must be a number small then or equal to " + max);
            } else {
                return null;
            }
        }
        return intValue;
    }
}
