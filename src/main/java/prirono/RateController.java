/*
 * Abstract base for rate controllers sharing fixed-point arithmetic: scaled multiplies by scale /
 * 2^32, current adds offset to the scaled tick, and toTime pads a scaled count by minStep plus a
 * tenth of window. Subclasses supply the estimation steps.
 */
package prirono;

/**
 * Base of the rate controllers; rates are kept as 32-bit fixed-point factors.
 */
public abstract class RateController {

    protected int scale = 900000000;
    protected int minStep = 1000;
    protected int window = 300;
    protected int offset = -10000;
    protected int tick;

    // ---------------------------------------------

    protected final int current() {
        return offset + scaled(tick);
    }

    final long period() {
        // 2^35 * 1000 / scale
        return 34359738368000L / scale;
    }

    /**
     * Returns a conservative (increased) estimate
     */

    final int toTime(final int count) {
        return minStep + window / 10 + scaled(count);
    }

    protected abstract void adjust(int delay, int len, int offset);

    protected abstract double[] convert(double evaluate);

    protected abstract void setEstimate(int now);

    protected abstract void resetTimeOffset(int scale);

    protected abstract boolean isUnweighted();

    protected abstract boolean check(int max);

    /**
     * With the default scale 900000000, scaled(1000) is 900000000000 >>> 32 = 209.
     */
    protected final int scaled(final int wait) {
        // (scale * wait) / 2^32
        return (int) ((long) scale * wait >>> 32);
    }
}
