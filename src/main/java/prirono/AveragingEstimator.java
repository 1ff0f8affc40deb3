/*
 * Keeps a decaying sum of rate samples and, on demand, combines it with the rates of the owner's
 * children bound to this estimator, passing the sum to the owner's policy to get a RateController.
 * accumulate adds each converted sample and raises the scale; computeResult caches the policy's
 * answer until the next accumulate or takeResult clears it. estimate and takeResult are the two
 * read paths over that cache.
 */
package prirono;

public abstract class AveragingEstimator
{
    RateController cachedResult;
    private double[] samples;
    private double scale = 1;
    final TaskScheduler owner;

    /**
     * Unweighted sources are ignored and leave the cache in place; any other source clears it,
     * even when convert returns null.
     */
    final void accumulate(RateController src){
        if(src.isUnweighted())
            return;
        cachedResult = null;
        double[] res = src.convert(scale);
        if(res != null){
            // The first converted array is kept as samples itself; later ones are added element by
            // element, so all must share its length.
            if(samples == null)
                samples = res;
            else
                for(int i=0; i<res.length; i++)
                    samples[i] += res[i];
            // Scale grows by 1.2 per sample, so newer samples weigh more; after 38 samples it
            // passes 1000, the sums are divided by it and scale restarts at 1.
            scale *= 1.2;
            if(scale >= 1000){
                for(int i=0; i<samples.length; i++)
                    samples[i] /= scale;
                scale = 1;
            }
        }
    }

    // Computes the current estimator value.
    private RateController computeResult()
    {
        if(cachedResult == null){
            double[] avg = this.samples;
            WindowedSender[] chd = owner.children;
            // Only children whose context is this estimator count; each child array gets the
            // running sum added into it, so the stored samples array is never changed here.
            for(int i=0; i<chd.length; i++){
                WindowedSender ch = chd[i];
                if(ch == null || ch.context != this)
                    continue;
                double[] res = ch.pacer.convert(scale);
                if(res != null){
                    if(avg != null)
                        for(int j=0; j<res.length; j++)
                            res[j] += avg[j];
                    avg = res;
                }
            }
            // The policy receives null when there are no samples and no child results.
            cachedResult = owner.policy.transform(this, avg);
        }
        return cachedResult;
    }

    protected AveragingEstimator(TaskScheduler domain)
    {
        owner = domain;
    }

    public final int estimate(boolean atLimit)
    {
        final int capacity1 = owner.capacity;
        // At the limit with nothing accumulated, returns capacity/375, e.g. 7500 gives 20;
        // otherwise the computed result's toTime of the capacity.
        return atLimit && !hasSamples()? capacity1 /375:
            computeResult().toTime(capacity1);
    }

    final void addSample(WindowedSender source)
    {
        Preconditions.checkArgument(source.context == this);
        accumulate(source.pacer);
    }

    final RateController takeResult()
    {
        RateController res = computeResult();
        // If computeResult yields null the policy is asked again with null; the cache is then
        // cleared so the next read recomputes.
        if(res == null)
            res = owner.policy.transform(this, null);
        cachedResult = null;
        return res;
    }

    protected void onRemove(WindowedSender p){}

    @Override
    public abstract String toString();

    public final boolean hasSamples()
    {
        // With a cached result the answer comes from its isUnweighted; otherwise it is whether any
        // sample has been accumulated.
        return cachedResult != null? cachedResult.isUnweighted():
            samples != null;
    }

    protected boolean accepts(WindowedSender client){
        return true;
    }

    public abstract int computeWeight();

    protected abstract void onActive(boolean selected);
}
