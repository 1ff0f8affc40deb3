package prirono;

/**
 * Estimates the bandwidth available to this channel.
 */
public final class BandwidthEstimator {

    /**
     * Ten percent of each release is held here while no sample weight exists, then folded into
     * weightedSum once samples arrive.
     */
    double pendingDelta;
    final RateEstimator owner;
    int index;
    int limit;
    int minSize;
    double intercept;
    double slope;
    double curvature;
    double cubic;
    double quartic;
    double weightTotal;
    double weightedSum;
    int timeOffset;
    int sampleWeight;

    /**
     * Adds a sample to the estimator.
     * @param s The size of the sample.
     * @param w The weight added by this sample.
     * @param dt The time of the sample.
     */
    void addSample(final double s, final int w, final int dt) {
        // dw = sampleWeight * 0.25 / 2^30, i.e. sampleWeight / 2^32; sampleWeight 1 << 20 gives dw
        // = 1/4096.
        final double dx = dt - this.timeOffset;
        // The weight grows before dw is computed, so this sample's own weight is counted.
        this.sampleWeight += w;
        final double dw = (0.25 / (1 << 30)) * this.sampleWeight;
        final double sdx = dx * s;
        final double sdw = s * dw;
        this.intercept += sdx;
        this.slope += sdw;
        this.curvature += sdx * dx;
        this.cubic += sdx * dw;
        this.quartic += sdw * dw;
    }

    /**
     * Returns a guess on this channels capacity.
     * @param release The amount of data released.
     * @param delta The added time since last call.
     * @return a guess on this channels capacity.
     */
    int estimateRate(final double release, final double delta) {
        // With no sample weight yet, the ratio is left unchanged and 1800000000 is returned while
        // weightTotal is 0. Otherwise, for example, weightedSum 5000 over weightTotal 2 gives
        // 2500.
        if (this.sampleWeight != 0) {
            this.weightedSum += this.pendingDelta + release;
            this.weightTotal += delta;
            this.pendingDelta = 0;
        } else {
            this.pendingDelta += 0.1 * release;
        }
        return (this.weightTotal == 0)
            ? 1800000000
            : (int) (this.weightedSum / this.weightTotal);
    }

    /**
     * Writes the state of this estimator at the given time into the owner.
     * @param time The time to evaluate the estimate at.
     */
    void applyTo(final double time) {
        final double invWeight = 1.0 / RateEstimator.getTotalWeight(this.owner);
        // The limit is clamped at 0 when slope * time exceeds intercept.
        this.owner.minStep = Math.max(0, (int) (invWeight
            * (this.intercept - this.slope * time)));
        final double sqslope = this.slope * this.slope * invWeight;
        final double sqintercept = invWeight * this.intercept;
        final double t2 =
            ((this.quartic - sqslope) * time
                - 2 * (this.cubic - this.slope * sqintercept))
            * time
                + (this.curvature - sqintercept * this.intercept);
        final int n = this.owner.sampleCount;
        // With fewer than two samples the size is limit / (n + 1): n = 0 gives limit, n = 1 gives
        // limit / 2.
        if (n < 2) {
            this.owner.window = this.owner.minStep / (n + 1);
        } else {
            this.owner.window =
                (t2 <= 0) ? 0 : (int) Math.sqrt(invWeight * ((t2 * n)) / (n - 1));
        }
        // Publishes the offset and weight to owner and makes this estimator owner's current one.
        this.owner.offset = this.timeOffset;
        this.owner.tick = this.sampleWeight;
        this.owner.current = this;
    }

    /**
     * Moves this estimator towards <code>b</code> by the fraction
     * <code>value</code>.
     * @param b The estimator to blend with.
     * @param value The fraction to move, between 0 and 1.
     */
    void blendWith(final BandwidthEstimator b, final double value) {
        // Both estimators must share offset and weight so their sums are on the same basis. value
        // 0.25 moves intercept 100 toward 200 to 125.
        Preconditions.checkArgument(0 <= value && value <= 1);
        Preconditions.checkArgument(b.timeOffset == this.timeOffset);
        Preconditions.checkArgument(b.sampleWeight == this.sampleWeight);
        this.intercept += (b.intercept - this.intercept) * value;
        this.slope += (b.slope - this.slope) * value;
        this.curvature += (b.curvature - this.curvature) * value;
        this.cubic += (b.cubic - this.cubic) * value;
        this.quartic += (b.quartic - this.quartic) * value;
        // The rate pair is not blended: the pair with the lower weightedSum / weightTotal is kept,
        // compared by cross multiplication so no division happens.
        if (b.weightedSum * this.weightTotal < this.weightedSum * b.weightTotal) {
            this.weightedSum = b.weightedSum;
            this.weightTotal = b.weightTotal;
        }
    }

    /**
     * Returns the estimators internal state as array of doubles.
     * @param weightNorm The target weight.
     * @return the estimators internal state as array of doubles.
     */
    double[] toArray(final double weightNorm) {
        // Layout: weightNorm, the five sums scaled by weightNorm over owner's total weight, then
        // owner.scale * weightNorm. The seven-value constructor reads this back.
        final double norm = weightNorm / RateEstimator.getTotalWeight(this.owner);
        return new double[]{weightNorm,
                    norm * this.intercept,
                    norm * this.slope,
                    norm * this.curvature,
                    norm * this.cubic,
                    norm * this.quartic,
                    this.owner.scale * weightNorm};
    }

    /**
     * Restarts this estimator from an archived value.
     * @param e The archived values to restart from.
     */
    BandwidthEstimator(final RateEstimator es, final double[] e) {
        // Archived restarts always use index 34000 and limit 1800000000.
        this(es, 34000,
            e,
            1800000000);
    }

    void scaleWeights() {
        // Scaling both by 1/1024 keeps their ratio but lets later additions outweigh history.
        final double k = 1 / (double) (1 << 10);
        this.weightedSum *= k;
        this.weightTotal *= k;
    }

    void setTimeOffset(final int dt) {
        this.timeOffset = dt;
        // A new offset clears the sample weight and caps minSize at dt.
        this.sampleWeight = 0;
        if (this.minSize > dt) {
            this.minSize = dt;
        }
    }

    BandwidthEstimator(final RateEstimator es,
                        final int index,
                        final int limit) {
        this.owner = es;
        this.index = index;
        this.limit = limit;
        this.minSize = -1;
    }

    /**
     * Copies all state except pendingDelta, which starts at 0; the owner becomes es.
     */
    BandwidthEstimator(final RateEstimator es, final BandwidthEstimator e) {
        this.owner = es;
        this.index = e.index;
        this.limit = e.limit;
        this.minSize = e.minSize;
        this.timeOffset = e.timeOffset;
        this.sampleWeight = e.sampleWeight;
        this.weightedSum = e.weightedSum;
        this.weightTotal = e.weightTotal;
        this.intercept = e.intercept;
        this.slope = e.slope;
        this.curvature = e.curvature;
        this.cubic = e.cubic;
        this.quartic = e.quartic;
    }

    void toKilobytes() {
        // Only the five moment sums are scaled; the rate pair is unchanged.
        this.intercept /= 1024;
        this.slope /= 1024;
        this.curvature /= 1024;
        this.cubic /= 1024;
        this.quartic /= 1024;
    }

    BandwidthEstimator(final RateEstimator es,
                        final int index,
                        final double[] values,
                        final int limit) {
        this(es, index, limit);
        if (values != null) {
            // Exactly seven values are required, and values[0] is the divisor. Values[0] 2 and
            // values[6] 6000 give weight 3000, so the rate ratio starts at 3000.
            Preconditions.checkArgument(values.length == 7);
            final double norm = 1 / values[0];
            this.intercept = norm * values[1];
            this.slope = norm * values[2];
            this.curvature = norm * values[3];
            this.cubic = norm * values[4];
            this.quartic = norm * values[5];
            final double weight = norm * values[6];
            this.weightTotal = 2.3283064365386963e-06;
            this.weightedSum = weight * weightTotal;
        }
    }
}
