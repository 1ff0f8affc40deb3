package prirono;

public final class IntTriple implements Metrics
{
    protected int first,
              second,
              third;

    IntTriple(int w,
              int x,
              int y)
    {
        this.first = w;
        this.second = x;
        this.third = y;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof IntTriple)) return false;
        IntTriple other = (IntTriple) o;
        return (this.first == other.first) && (this.second == other.second) && (this.third == other.third);
    }

    @Override
    public int countWhere(boolean includePending)
    {
        // Counting pending adds 200 per first. For example, (2, 5, 7) gives 5 + 400 = 405.
        return includePending ? this.second + pendingCount() :
                this.second;
    }

    @Override
    public int hashCode()
    {
        // Mixes all three fields, consistent with equals.
        return this.first + ((this.second ^ 0xF227B2A7) << 1) + this.third * 12387;
    }

    @Override
    public int pendingCount()
    {
        return this.first * 200;
    }

    @Override
    public int count()
    {
        return this.first;
    }

    @Override
    public int maxCount()
    {
        // The maximum is third plus 200, so (2, 5, 7) gives 207.
        return this.third + 200;
    }
}
