package prirono;

/**
 * A {@link DeferredTaskQueue} that is completed or given a {@link Position}
 * from outside.
 */
public final class ChainedRequest extends DeferredTaskQueue {

    private Position pending;

    final ProxyTargetManager source;

    @Override
    protected boolean attach(TaskQueue3 p) {
        return super.attach(p);
    }

    /**
     * Completion applies code 40029.
     */
    private ChainedRequest complete() {
        applyState(40029);
        return this;
    }

    public ChainedRequest(ProxyTargetManager x, Program i) {
        super(i);
        source = x;
    }

    private ChainedRequest assign(Position k) {
        // The position is stored before 40001 is applied, so pendingOf already returns it by then.
        this.pending = k;
        applyState(40001);
        return this;
    }

    private void bindChild(ChainedRequest child) {
        // Submits a ChainedCompletionTask on the child that refers back to this request.
        child.submit(new ChainedCompletionTask(this, child));
    }

    /**
     * True once the request has ended with a failure code.
     */
    public boolean isFailure() {
        return hasEnded();
    }

    /**
     * The request follows the given queue from now on.
     */
    boolean linkTo(TaskQueue3 p) {
        return attach(p);
    }

    static Position pendingOf(ChainedRequest l) {
        return l.pending;
    }

    static ChainedRequest assignFrom(ChainedRequest l, Position pl1) {
        return l.assign(pl1);
    }

    static void chainFrom(ChainedRequest l, ChainedRequest l1) {
        l.bindChild(l1);
    }

    /**
     * l takes the state of l1 once l1 is done.
     */
    static void assignFrom(ChainedRequest l, ChainedRequest l1) {
        l.bindChild(l1);
    }

    static ChainedRequest completeOf(ChainedRequest l) {
        return l.complete();
    }
}
