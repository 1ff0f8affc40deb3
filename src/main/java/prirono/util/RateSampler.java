package prirono.util;

import prirono.Preconditions;
import prirono.TimeSource;

/**
 * Utility class for computing rates and running averages based on
 * individual samples collected over a window split into slots.
 *
 * Flag bits: 1 sum, 2 weight, 4 minimum, 8 maximum, 0x10 average, 0x20 rate.
 *
 * RateSampler is not thread-safe.
 */
public final class RateSampler {
    /**
     * Running totals are kept next to the per-slot values so reading sum or count never rescans
     * the slots; every slot change must also adjust sum and count.
     */
    private final long[]    slotSums, slotCounts, slotMins, slotMaxes;
    private final long      slotSpan, windowSize;
    private final TimeSource clock;              // time source
    private final int       slotCount, flags;

    private long            firstTime = Long.MAX_VALUE,    // time of the first sample
                            lastTime,                      // time of the most recent sample
                            windowStart = Long.MIN_VALUE, // beginning of current slot
                            sum = 0, count = 0,
                            noValue = -1;         // value to return if no samples have been recorded

    private int             index = 0;            // index of current (most recent) slot

    /** Wraps the given index into the range of slots. */
    private int wrapIndex(int index) {
        // Steps of one slot need only this check; % handles larger offsets.
        index = (index >= slotCount) ? index - slotCount : index;
        index = (index <    0)       ? index + slotCount : index;
        return (index < 0) || (index >= slotCount) ? index % slotCount : index;
    }

    /**
     * Reset this object.
     */
    public final void reset() {
        // Same trick as the constructor: advance clears every slot, zeroes the totals and restarts
        // the window at 0.
        windowStart = Long.MIN_VALUE;
        firstTime = Long.MAX_VALUE;
        advance(0);
    }

    /**
     * Advance RateSampler to the given time.
     * @param now  absolute time in milliseconds
     */
    public final void advance(long now) {
        int advance;

        // Advance slots if this sample now is outside the current slot
        for (advance = 0; advance  < slotCount && now >= windowStart + slotSpan; advance++) {
            index = wrapIndex(index + 1);
            if ((flags & 1) != 0) {
                sum      -= slotSums[index];
                slotSums[index] = 0;
            }
            if ((flags & 2) != 0) {
                count      -= slotCounts[index];
                slotCounts[index] = 0;
            }
            if ((flags & 4) != 0)
                slotMins[index] = Long.MAX_VALUE;
            if ((flags & 8) != 0)
                slotMaxes[index] = Long.MIN_VALUE;
            windowStart += slotSpan;
        }

        // If we have advanced a full window, the window restarts at the given time
        if (advance == slotCount) {
            windowStart = now;
            if (sum != 0 || count != 0)
                Preconditions.checkArgumentMessage(false, "{%]u9X" + sum + "{%]JWp" + count + "{%]o85" + flags);
        }
    }

    public final void add(long now, long value) {
        addAt(now, value, 1);
    }

    /**
     * Add a sample to the current slot.
     *
     * @param now  absolute time in milliseconds when this value was sampled
     * @param value the sampled value
     * @param weight multiple increments may be added in a single call
     */
    private final void addAt(long now, long value, long weight) {
        // Advancing first puts the sample in the slot that covers now; a now before the current
        // slot still lands in it.
        advance(now);

        lastTime = now;
        if ((flags & 1) != 0) {
            sum += value;
            slotSums[index] += value;
        }
        if ((flags & 2) != 0) {
            // Weight only raises count; the value goes into sum once whatever the weight.
            count += weight;
            slotCounts[index] += weight;
        }
        if ((flags & 4) != 0)
            slotMins[index] = (value < slotMins[index]) ? value : slotMins[index];
        if ((flags & 8) != 0)
            slotMaxes[index] = (value > slotMaxes[index]) ? value : slotMaxes[index];
        firstTime = Math.min(firstTime, now);
    }

    /** Returns the average value */
    public final long average(long now) {
        if ((flags & 0x10) == 0)
            Preconditions.checkArgumentMessage(false, "{%]5C+" + flags);
        advance(now);
        // Integer division truncates: sum 7 over count 2 gives 3. With no samples noValue is
        // returned.
        return count == 0 ? noValue : sum / count;
    }

    /** Returns the sum of the samples in the current window */
    public final long sum(long now) {
        if ((flags & 1) == 0)
            Preconditions.checkArgumentMessage(false, "{%]NaM" + flags);
        advance(now);
        return sum;
    }

    /**
     * Returns the sum of the samples in the current window per second.
     */
    public final long rateNow(long now) {
        if ((flags & 0x20) == 0)
            Preconditions.checkArgumentMessage(false, "{%]SRb" + flags);
        advance(now);
        // Divides by the full earlier slots plus the elapsed part of the current one. E.g. 3 slots
        // of 334 ms, 100 ms into the current slot: 768 ms, so a sum of 1536 gives 2000 per second.
        return 1000 * sum / Math.max(slotSpan, slotSpan * (slotCount - 1) + (now - windowStart));
    }

    /**
     * Returns the sum of the samples per second since the first sample.
     */
    public final long rateSinceStart(long now) {
        // Before any sample firstTime is Long.MAX_VALUE and sum is 0, so for non-negative now the
        // result is 0.
        return rateAt(firstTime, now);
    }

    /**
     * Returns the sum of the samples per second since the given start time.
     */
    public final long rateAt(long start, long now) {
        if ((flags & 0x20) == 0)
            Preconditions.checkArgumentMessage(false, "{%]SRb" + flags);
        advance(now);
        // If start is before the oldest slot, only the period the slots cover counts; otherwise
        // time since start, but at least one slot, so a sample right after start does not give a
        // huge rate.
        if (start < windowStart - slotSpan * (slotCount - 1))
            return sum * 1000 / Math.max(slotSpan, slotSpan * (slotCount - 1) + (now - windowStart));
        else
        	return sum * 1000 / Math.max(slotSpan, now - start);
    }

    /** Returns the minimum sample value for the currently advanced window */
    public final long min(long now) {
        if ((flags & 4) == 0)
            Preconditions.checkArgumentMessage(false, "{%]tjD" + flags);
        advance(now);
        long min= Long.MAX_VALUE;
        for(int i= 0; i< slotCount; i++) {
            long val= slotMins[i];
            if (val < min)
                min= val;
        }
        // Empty slots hold Long.MAX_VALUE, so a window without samples yields noValue.
        return min == Long.MAX_VALUE ? noValue : min;
    }

    /** Returns the maximum sample value for the currently advanced window */
    public final long max(long now) {
        if ((flags & 8) == 0)
            Preconditions.checkArgumentMessage(false, "{%]lu1" + flags);
        advance(now);
        long max= Long.MIN_VALUE;
        for (int i= 0; i< slotCount; i++) {
            long val= slotMaxes[i];
            if (val > max)
                max= val;
        }
        return max == Long.MIN_VALUE ? noValue : max;
    }

    public final long currentRate() {
        return rateNow(clock.nowMillis());
    }

    public final void addSample(long value) {
        add(clock.nowMillis(), value);
    }

    @Override
    public final String toString() {
        TextBuffer buf = new TextBuffer(64);
        // Every getter below advances to now, so printing also expires old slots.
        long now = clock.nowMillis();
        buf.appendOrNull("RateSampler(");
        if ((flags & 0x20) != 0)
            buf.appendOrNull("rate").appendChar('=').appendLong(rateSinceStart(now)).appendChar(',');
        if ((flags & 0x10) != 0)
            buf.appendOrNull("average").appendChar('=').appendLong(average(now)).appendChar(',');
        if ((flags & 1) != 0)
            buf.appendOrNull("sum").appendChar('=').appendLong(sum(now)).appendChar(',');
        if ((flags & 4) != 0)
            buf.appendOrNull("min").appendChar('=').appendLong(min(now)).appendChar(',');
        if ((flags & 8) != 0)
            buf.appendOrNull("max").appendChar('=').appendLong(max(now)).appendChar(',');
        // Drops the comma after the last field.
        buf.dropLast(1).appendOrNull(")");
        return buf.toString();
    }

    /**
     * Create a rate sampler with the given flags, window size
     * and number of slots.
     *
     * @param window - size of time window in milliseconds
     * @param slots - number of parts the window is split into
     *
     */
    public RateSampler(TimeSource clock, int flags, long window, int slots) {
        Preconditions.requireNonNull(clock);
        this.clock = clock;
        // Average reads sum and count and rates read sum, so those flags also turn on the slot
        // data they depend on.
        if ((flags & 0x10) != 0)
            flags |= 2 | 1;
        if ((flags & 0x20) != 0)
            flags |= 1;

        this.slotSums = (flags & 1) != 0 ? new long[slots] : null;
        this.slotCounts = (flags & 2) != 0 ? new long[slots] : null;
        this.slotMins = (flags & 4) != 0 ? new long[slots] : null;
        this.slotMaxes = (flags & 8) != 0 ? new long[slots] : null;
        this.flags = flags;
        this.slotCount = slots;
        // Ceiling division so slotCount slots always cover the whole window, e.g. window 1000 with
        // 3 slots gives 334 ms per slot, 1002 ms in total.
        this.slotSpan = window / slots + (window % slots != 0 ? 1 : 0);
        this.windowSize = window;
        // With windowStart at Long.MIN_VALUE every slot is stepped over once, which fills the min
        // and max slots with their empty markers before the window starts at 0.
        advance(0);             // sets up the first slot at time 0
    }
}
