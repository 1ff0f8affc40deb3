/*
 * Counts bytes added on the program thread into a ring of time buckets and keeps a running total
 * across the ring; each add first moves the window to the sampler's current time.
 */
package prirono;

public final class ThroughputCounter extends Monitor
{
    private long total;
    private final Monitor lock = Monitor.monitorOf("{%]iBl");
    private final Program sampler;
    private long bucketEnd;
    private final long[] buckets;
    private int bucketIndex;

    /**
     * The counter uses 32 buckets of 128 time units, a 4096-unit window. bucketEnd is the end of
     * the current bucket. A time earlier than that changes nothing.
     */
    private void advanceWindow(long now)
    {
        if (now < this.bucketEnd)
            return;
        else if (now >= this.bucketEnd + 4096L)
        {
            this.total = 0L;

            for (int j = 0; j < this.buckets.length; ++j)
                this.buckets[j] = 0L;

            // A gap of a full window or more clears everything and rounds bucketEnd up to a
            // multiple of 128; for example, now 1000 gives 1024.
            this.bucketEnd = now + 128L - 1L & -128L;
        }
        else
        {
            // Example: bucketEnd 1024 and now 1300 step three buckets to bucketEnd 1408, and each
            // reused bucket is subtracted from total before it is cleared.
            while (now >= this.bucketEnd)
            {
                this.bucketIndex = this.bucketIndex + 1 & 31;
                this.total -= this.buckets[this.bucketIndex];
                this.buckets[this.bucketIndex] = 0L;
                this.bucketEnd += 128L;
            }
        }

    }

    public void addBytes(long amount)
    {
        this.sampler.ensureProgramThread();

        synchronized (this.lock)
        {
            this.advanceWindow(this.sampler.nowMillis());
            this.buckets[this.bucketIndex] += amount;
            this.total += amount;
        }

    }

    public ThroughputCounter(Program scheduler)
    {
        this.sampler = scheduler;
        this.bucketEnd = scheduler.currentTime() + 128L - 1L & ~127L;
        this.buckets = new long[32];
        this.bucketIndex = 0;
    }
}
