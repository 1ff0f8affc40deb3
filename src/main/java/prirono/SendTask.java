package prirono;

/**
 * Gives the owner the result of source once source has one, the value named by name and the
 * label suffix. Tasks for the same owner, source and name are equal, so a queued one can be
 * removed by a new instance.
 */
public final class SendTask implements ScheduledTask {
    final TaskBase owner;
    final StateReader source;
    final String name;
    final String labelSuffix;

    SendTask(final TaskBase owner, final StateReader source, final String name, final String labelSuffix) {
        this.owner = owner;
        this.source = source;
        this.name = name;
        this.labelSuffix = labelSuffix;
    }

    @Override
    public void run() {
        owner.adoptResult(source, labelSuffix == null ? name : name + labelSuffix);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof SendTask))
            return false;
        final SendTask other = (SendTask) o;
        return other.owner == owner && other.source == source
            && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(owner) * 31 + System.identityHashCode(source);
    }
}
