package prirono;

public final class TimedKind
{
    /**
     * A mutable pair of a time and a kind byte. Both fields are package-visible and not final.
     */
    long time;

    byte kind;

    // The extra parameter only separates this constructor from the private one.
    TimedKind(long time, byte kind, TimedKind unused)
    {
        this(time, kind);
    }

    private TimedKind(long time, byte kind)
    {
        this.time = time;
        this.kind = kind;
    }

}
