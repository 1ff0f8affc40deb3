/*
 * Multiplies elapsed milliseconds by the rate and adds the result to total in ticks of 8000 units,
 * carrying the remainder in subTicks; each gain is capped at limit and by budget.
 */
package prirono.util;

import prirono.TimeSource;

/**
 * Accumulates ticks from elapsed clock time at a given rate,
 * bounded by a limit and a budget.
 */
public final class TickAccumulator {
    private long lastMillis;
    private int subTicks;
    private long budget = 0;
    private long total = 0;
    private long limit = 0;
    private long rate;
    private final TimeSource clock;

    public TickAccumulator(final TimeSource clock, final long rate, final boolean unlimited, final long limit) {
        this.clock = clock;
        this.rate = rate;
        this.limit = limit;
        if (unlimited)
            budget = Long.MAX_VALUE;
        // A far-past start makes the first advance see a long elapsed time.
        lastMillis = -3600000L; // Not initialised
    }

    public long getTotal() { return total; }

    public void deduct(final long amount) { total -= amount; }

    public void setTotal(final long total) { this.total = total; }

    public void update() { advanceTo(clock.nowMillis()); }

    public void advanceTo(final long now) {
        if (lastMillis != now) {
            final long mdiff = now-lastMillis;
            // For example, rate 4 over 3000 ms gives 12000 units; with a carry of 0 that is 1
            // tick, and 4000 units are carried over.
            long xdif = rate*mdiff;
            if (rate != 0 && (xdif < 0 || xdif/rate != now-lastMillis)) // detect multiplication overflow
                xdif = Long.MAX_VALUE;
            else {
                xdif = subTicks+xdif;
                if (xdif < rate*mdiff) // detect overflow
                    xdif = Long.MAX_VALUE;
            }
            lastMillis = now;
            subTicks = (int)(xdif%8000L);
            xdif /= 8000L;
            // The second test catches a long overflow; in either case the gain is cut back to what
            // reaches the limit, or to 0 if total already exceeds it.
            if (total+xdif >= limit || total+xdif < total) {
                // Cap the total at the limit
                xdif = Math.max(0,limit-total);
                subTicks = 0;
            }
            // A gain that reaches the budget spends all of it and drops the carry; a budget of
            // Long.MAX_VALUE is never reduced.
            if (xdif >= budget) {
                total += budget;
                budget = 0;
                subTicks = 0;
            } else {
                total += xdif;
                if (budget != Long.MAX_VALUE)
                    budget -= xdif;
            }
        }
    }
}
