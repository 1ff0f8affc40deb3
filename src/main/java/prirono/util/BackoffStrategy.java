package prirono.util;

/**
 * Hands out a fresh exponential backoff for each user, all with the same settings.
 */
final class BackoffStrategy implements BackoffFactory {
    private final int min, max, burstSize, upPct;

    BackoffStrategy(final int min, final int max, final int burstSize, final int upPct) {
        this.min = min;
        this.max = max;
        this.burstSize = burstSize;
        this.upPct = upPct;
    }

    @Override
    public Backoff getBackoff() {
        return ExponentialBackoff.exponential(min, max, burstSize, upPct);
    }

    @Override
    public String toString() {
        return "exponential(" + min + "," + max + "," + burstSize + "," + upPct + ")";
    }
}
