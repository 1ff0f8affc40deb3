package prirono;

import prirono.collections.util.Comparison;

/**
 * One unit of work a TaskScheduler hands to its WindowedSenders. The scheduler owns the flags:
 * cancelled while the item sits in its pending set, done once a sender reported it, pendingFlag
 * once the controller was told. count is the number of senders holding it, limit how often it was
 * charged for a deferral, and priority the order it was bound in.
 */
public abstract class QueueItem {
    static final Comparison DEFAULT_ORDER = new QueueItemComparator();

    TaskScheduler owner16;
    ChainLink parent;
    boolean cancelled;
    boolean done;
    boolean pendingFlag;
    boolean timedOut;
    int priority;
    int limit;
    int count;
    int deadline;
    private boolean finished;

    /**
     * Size of the item on the wire.
     */
    protected abstract int getWireSize();

    public boolean isPing() {
        return false;
    }

    public String describe() {
        return toString();
    }

    /**
     * Hook for subclasses, run by reset after the flags are cleared.
     */
    protected void onReset() {
    }

    protected final void complete() {
        this.finished = true;
    }

    public final boolean isDone() {
        return this.finished;
    }

    public final boolean isFinished() {
        return isDone();
    }

    /**
     * A finished item has nothing left to send.
     */
    public final boolean isEmpty() {
        return isDone();
    }

    final int cost() {
        return getWireSize();
    }

    final boolean canRetry() {
        return !this.finished;
    }

    /**
     * A retired item waits afresh, so an earlier timeout no longer counts.
     */
    final void onRelease() {
        this.timedOut = false;
    }

    final void reset() {
        this.done = false;
        this.pendingFlag = false;
        this.timedOut = false;
        onReset();
    }

    /**
     * The link of this item that owner holds; owner null finds a link no sender holds.
     */
    final LayoutBox findLink(WindowedSender owner) {
        for (ChainLink link = this.parent; link != null; link = link.parent) {
            if (((LayoutBox) link).owner == owner) {
                return link;
            }
        }
        return null;
    }
}
