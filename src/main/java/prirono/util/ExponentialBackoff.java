/*
 * Generates growing retry delays: each next() multiplies current by factor, caps it at max, and
 * adds random jitter of up to upPct percent of the whole part. reset() sets current to min divided
 * by factor, so the following next() yields min plus jitter, and isExhausted reports once current
 * reaches max. The two builders differ only in how they compute factor.
 */
package prirono.util;

import prirono.Log2;
import prirono.Preconditions;

public final class ExponentialBackoff implements Backoff{
    /**
     * factor is the burstSize-th root of max/min, so burstSize calls climb from min to max: 100,
     * 1600 and 4 give factor 2 and delays 100, 200, 400, 800, 1600. A zero min makes the ratio
     * infinite, which is reported through checkStateMessage.
     */
    static public ExponentialBackoff exponential(int min, int max, int burstSize, int upPct) {
        double r = (double) max / (double) min;
        double power = 1.0 / (double) burstSize;
        double factor = Math.pow(r, power);

        if (Double.isNaN(factor) || Double.isInfinite(factor))
            Preconditions.checkStateMessage(false, min + " " + max + " " + burstSize + "{%]ZWJ" + r + " " + power + "{%]ZeY" + Double.doubleToRawLongBits(power));
        return new ExponentialBackoff(min, max, upPct, factor);
    }
    static public ExponentialBackoff linear(int min, int max, int burstSize, int upPct) {
        // factor is 1 + (max - min) / burstSize and is still applied by multiplication: 100, 1000
        // and 10 give 91, so the second call already reaches the cap.
        double factor = 1.0 - ((double) min - max) / (double) burstSize;

        if (Double.isNaN(factor) || Double.isInfinite(factor))
            Preconditions.checkStateMessage(false, min + " " + max + " " + burstSize);
        return new ExponentialBackoff(min, max, upPct, factor);
    }
    static public BackoffFactory newFactory(int min, int max, int burstSize, int upPct) {
        return new BackoffStrategy(min, max, burstSize, upPct);
    }

    final double factor;
    double current;
    final int max, min, upPct;
    /**
     * value is the last delay returned by next, jitter included.
     */
    long value;

    @Override
    public boolean isExhausted() { return this.current >= this.max; }

    @Override
    public void reset() {
        // Divides by factor so that the next call multiplies back to exactly min.
        this.current = this.min / this.factor;
    }
    @Override
    public long value() { return value; }


    private ExponentialBackoff(int min, int max, int upPct, double factor) {
        if (Double.isNaN(factor) || Double.isInfinite(factor))
            Preconditions.checkStateMessage(false, "{%]eWd" + factor);

        this.min = min;
        this.max = max;
        this.upPct = upPct;
        this.factor = factor;
        reset();
    }

    @Override
    public long next() {
        this.current *= this.factor;
        if (this.current > this.max)
            this.current = this.max;
        int ceiled = (int) this.current;
        // A non-positive whole part, as with min 0, is logged, and current is forced to 10000
        // clamped into min..max; ceiled stays non-positive, so randomBelow returns 0 and this step
        // gets no jitter.
        if (ceiled <= 0) {
            Log2.log((Object) ("{%]5W2" + ceiled + " " + factor + " " + min + " " + max + "    " + upPct + " " + current + " " + value), 5, "{%]AUa");
            this.current = 10000;
            this.current = Math.max(current, min);
            this.current = Math.min(current, max);
        }
        // Jitter uses int arithmetic: current 400 with upPct 25 adds randomBelow(400)*25/100,
        // which is 0 to 99.
        this.value = (long) (this.current + MathUtil.randomBelow(ceiled) * this.upPct / 100);
        return this.value;
    }

    /**
     * Truncates (target - min) / (1 - factor) to an int without stepping any instance.
     */
    public static int stepsToReach(int target, int min, double factor) {
        return (int) ((target - min) / (1 - factor));
    }
}
