/*
 * Draws random negative short ids, skipping those IdentifierCheck marks as special.
 */
package prirono;

import java.util.Random;

public final class ShortIdGenerator {
    private short last;
    private final Random random;
    private final boolean fixed;

    public short nextNonReserved() {
        short id;
        // nextInt(32752) gives 0 to 32751, so ids fall in -32768 to -17; special ones are redrawn.
        do
            id = (short) (random.nextInt(32752) - 32768);
        while (IdentifierCheck.isSpecialId(id));
        last = id;
        return id;
    }

    public short current() {
        // The constructor sets fixed to false, so each call draws a new id.
        return fixed ? last : nextNonReserved();
    }

    ShortIdGenerator(Random random) {
        this.random = random;
        fixed = false;
    }

}
