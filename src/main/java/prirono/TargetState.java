package prirono;

/**
 * One immutable snapshot of a ProxyTargetManager's target: the proxy configuration aimed at, the
 * sequence numbers reached, when its epoch began, and whether a target exists at all.
 */
public final class TargetState {
    public final ProxyConfig target;
    public final long readySeq;
    public final long targetSeq;
    public final long epochSeq;
    public final boolean noTarget;
    public final boolean configured;
    public final Object cause;

    public TargetState(final ProxyConfig target, final long readySeq, final long targetSeq, final long epochSeq,
            final boolean noTarget, final boolean configured, final Object cause) {
        this.target = target;
        this.readySeq = readySeq;
        this.targetSeq = targetSeq;
        this.epochSeq = epochSeq;
        this.noTarget = noTarget;
        this.configured = configured;
        this.cause = cause;
    }
}
