/*
 * Holds validated limits. Negative inputs are logged and clamped to zero, and minimum is the
 * smaller of the two bandwidth values. Three packed levels given out of order are reordered to
 * descending. The short constructor builds levels 500 above and below a centre value, with count
 * 25 and timeout 1000000.
 */
package prirono;

public final class SizeLimits {

    public final int      count;
    public final String   label;
    public final long     maximum;
    public final long     minimum;
    public final long     timeout;

    // Levels kept in descending order.
    private final int[]   bounds = new int[3];

    public SizeLimits(String label_, long bandwidth_, int packed_0, int packed_1,
            int packed_2, long bandwidth2_, int max_, long d_) {
        if (bandwidth_ < 0) {
            Log2.log((Object) ("{%]h52" + bandwidth_), 5, "{%]2fE");
            bandwidth_ = 0;
        }
        int packed0_ = packed_0;
        int packed1_ = packed_1;
        int packed2_ = packed_2;
        // A three-value sort. Trace (1, 2, 3): low_ = 1; 3 is not below 2, so packed0_ = 3 and
        // packed2_ = 2; 2 is not below 1, so packed1_ = 2 and packed2_ = 1, giving 3, 2, 1. Input
        // (3, 1, 2) ends the same way.
        if (packed0_ < packed1_ || packed1_ < packed2_) {
            Log2.log((Object) ("{%]Xul" + packed0_ + "{%]l8U" + packed1_ + "{%]5yZ" + packed2_), 5, "{%]2fE");
            int low_;
            if (packed0_ < packed2_) {
                low_ = packed0_;
            } else {
                low_ = packed2_;
                packed2_ = packed0_;
            }
            if (packed2_ < packed1_) {
                packed0_ = packed1_;
            } else {
                packed0_ = packed2_;
                packed2_ = packed1_;
            }
            if (packed2_ < low_) {
                packed1_ = low_;
            } else {
                packed1_ = packed2_;
                packed2_ = low_;
            }
        }
        if (bandwidth2_ < 0) {
            Log2.log((Object) ("{%]G2y" + bandwidth2_), 5, "{%]2fE");
            bandwidth2_ = 0;
        }
        if (max_ < 0) {
            Log2.log((Object) ("{%]dEo" + max_), 5, "{%]2fE");
            max_ = 0;
        }
        if (d_ < 0) {
            Log2.log((Object) ("{%]y3u" + d_), 5, "{%]2fE");
            d_ = 0;
        }
        label = label_;
        // maximum is always bandwidth2_, so when bandwidth_ is larger both fields equal
        // bandwidth2_.
        minimum = Math.min(bandwidth2_, bandwidth_);
        maximum = bandwidth2_;

        count = max_;
        timeout = d_;

        bounds[0] = packed0_;
        bounds[1] = packed1_;
        bounds[2] = packed2_;

    }
    
    public SizeLimits(String label_, long upstream_, int outbound_, long bandwidth_) {
        // A centre of 2000 gives levels 2500, 2000 and 1500, already descending, so no reordering
        // happens.
        this(label_, upstream_, outbound_ + 500, outbound_, outbound_ - 500, bandwidth_, 25, 1000000L);
    }

}
