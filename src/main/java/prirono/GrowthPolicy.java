/*
 * Creates RateEstimator controllers from a stored initial count and two rates; the one-argument
 * constructor fills in 1.02 for growth and 1.05 for decay.
 */
package prirono;

public final class GrowthPolicy implements ValueTransformer {
    final int initialCount;
    final double growthRate;
    final double decayRate;

    @Override
    public RateController transform(final AveragingEstimator averagingEstimator, final double[] array) {
        // The estimator argument is not used; only the array is passed through with the stored
        // settings.
        return new RateEstimator(this.initialCount, this.growthRate, this.decayRate, array);
    }

    public GrowthPolicy(final int n) {
        this(n, 1.02, 1.05);
    }

    public GrowthPolicy(final int initialCount, final double growthRate, final double decayRate) {
        this.initialCount = initialCount;
        this.growthRate = growthRate;
        this.decayRate = decayRate;
    }
}
