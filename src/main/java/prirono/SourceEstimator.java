package prirono;

/**
 * The rate history of one source slot: every DownloadTask on a pipe to that source shares it, so
 * a new pipe to the same source starts from the rate the earlier ones reached.
 */
final class SourceEstimator extends AveragingEstimator
{
    final SourceSlot slot;
    /** True while a sender of this slot asked to be activated and has not stopped since. */
    boolean selected;

    SourceEstimator(TaskScheduler pool, SourceSlot slot)
    {
        super(pool);
        this.slot = slot;
    }

    /**
     * Sources add no weight of their own to a sender's timeout.
     */
    @Override
    public int computeWeight()
    {
        return 0;
    }

    @Override
    protected void onActive(boolean selected)
    {
        this.selected = selected;
    }

    @Override
    public String toString()
    {
        return String.valueOf(this.slot);
    }
}
