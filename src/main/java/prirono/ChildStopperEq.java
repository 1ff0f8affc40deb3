package prirono;

/**
 * Implements a task that gives the result of an operation to a callback.
 */
public final class ChildStopperEq implements ScheduledTask {

    final ResultBase owner;
    final StatusListener3 stoppable;

    /**
     * Equality and hash use only the identity of stoppable, so tasks with different owners but the
     * same listener count as equal.
     */
    @Override
    public boolean equals(final Object no) {
        return (no instanceof ChildStopperEq)
            && ((ChildStopperEq) no).stoppable == stoppable;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(stoppable);
    }

    /**
     * Creates a callback for giving the <code>stoppable</code> result of
     * a result given by <code>owner</code>.
     * @param owner The owner possibly giving us the a result.
     * @param stoppable The callback to return any result back.
     */
    ChildStopperEq(final ResultBase owner,
                   final StatusListener3 stoppable) {
        this.owner = owner;
        // A null stoppable is rejected here; owner is not checked.
        Preconditions.requireNonNull(stoppable);
        this.stoppable = stoppable;
    }

    @Override
    public void run() {
        // The outcome is read when the task runs, not when it is built.
        this.stoppable.onStatus(this.owner.getOutcome());
    }

    @Override
    public String toString() {
        return "ChildStopperEq of " + this.stoppable;
    }
}
