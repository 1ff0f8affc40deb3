package prirono.util;

/**
 * Maps keys to running values. {@link #resolve} returns the current value
 * of a key and advances it by a delta.
*/
public final class TwoWindowCounter {
    private final LongList keys1;
    private final LongList values1;

    public void updateBounds(long key,long value) {
        keys1.add(key);
        values1.add(value);
    }

    /**
     * Returns the stored value and advances it by delta; an unknown key starts at key2. Example:
     * resolve(7,5,100) returns 100, then resolve(7,5,0) returns 105.
     */
    public long resolve(long key,long delta,long key2) {
        int ix = keys1.indexOf(key);
        if (ix < 0)
            // New key: store the advanced initial value
            updateBounds(key,key2+delta);
        else {
            key2 = values1.get(ix);
            values1.setAt(key2+delta,ix);
        }
        return key2;
    }

    public TwoWindowCounter() { this(8); }

    public TwoWindowCounter(final int cloglim) {
        keys1 = new LongList(cloglim);
        values1 = new LongList(cloglim);
    }
}
