package prirono;

/**
 * Per slot, the lowest and highest position seen since the slot was last set. Slots are the
 * numbers the session hands to its stamped values; the arrays grow to fit them.
 */
public final class MinMaxTracker {

    final Session session;
    long[] mins = new long[0];
    long[] maxs = new long[0];

    MinMaxTracker(final Session session) {
        this.session = session;
    }

    /**
     * Starts the slot at the position: both bounds become the position.
     */
    void recordValue(final int slot, final long position) {
        ensureSlot(slot);
        this.mins[slot] = this.maxs[slot] = position;
    }

    /**
     * Widens the slot's bounds to take in the value.
     */
    void updateMinMax(final int slot, final long value) {
        ensureSlot(slot);
        if (value < this.mins[slot]) this.mins[slot] = value;
        if (value > this.maxs[slot]) this.maxs[slot] = value;
    }

    /**
     * New slots start empty: min above and max below every position.
     */
    private void ensureSlot(final int slot) {
        if (slot < this.mins.length) return;
        final int n = Math.max(slot + 1, this.mins.length * 2);
        final long[] newMins = new long[n];
        final long[] newMaxs = new long[n];
        System.arraycopy(this.mins, 0, newMins, 0, this.mins.length);
        System.arraycopy(this.maxs, 0, newMaxs, 0, this.maxs.length);
        for (int i = this.mins.length; i < n; i++) {
            newMins[i] = Long.MAX_VALUE;
            newMaxs[i] = Long.MIN_VALUE;
        }
        this.mins = newMins;
        this.maxs = newMaxs;
    }
}
