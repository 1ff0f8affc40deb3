/*
 * Decodes a base32 string of exactly 13 characters into a long.
 */
package prirono.util;

import prirono.SequentialTaskRunner;

/**
 * Base32 codec.
 */
public final class Base32Codec extends SequentialTaskRunner {
    protected Base32Codec() { super(null); }


    /** Parses a base32-long String. */
    public static long parseBase32Long(final String data) throws LocatedException {
        if (data.length() != 13)
            throw new LocatedException("base32-encoded long must be exactly 13 characters");
        long value = 0;
        // Digits are read from the last character to the first, so the first character ends in the
        // lowest five bits and the last lands at bit 60, where its top bit falls off the long.
        for (int i = 12; i >= 0; i--) {
            // With radix 32, Character.digit accepts 0-9 and the letters a-v in either case.
            final int d = Character.digit(data.charAt(i), 32);
            if (d < 0)
                throw new LocatedException("'"+data.charAt(i)+"' is not a base32 digit");
            value = (value<<5)+d;
        }
        return value;
    }
}
