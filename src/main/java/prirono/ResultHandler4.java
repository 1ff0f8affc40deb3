/*
 * Routes a FramedChannel result by its state. An ended channel is dispatched at once under
 * "result". A channel that is neither ended nor pending is rechecked by ResultRecheckTask when it
 * completes. A pending channel is stored as the result and attached to this handler.
 */
package prirono;

public final class ResultHandler4 extends SocketResultBase {
    private FramedChannel result;
    private ChannelAddress context;

    public ResultHandler4(ConnectionContext ev, ChannelAddress historyEntry) {
        super(ev, historyEntry);
        this.context = historyEntry;
    }

    public final void handleResult(FramedChannel j) {
        if (j.hasEnded()) {
            // The log line depends on the owner's logEnabled setting; dispatch runs either way.
            if (this.config.owner.config.logEnabled) {
                Log2.log(j, "{%]lYe" + j.getLabel(), 15, "{%]ZSx");
            }
            this.dispatch((StateReader) j, "result");
        } else if (!j.isPending()) {
            j.onComplete(new ResultRecheckTask(this, j));
        } else {
            this.result = j;
            this.attach((EventTarget) j);
        }
    }

    /**
     * The task that finishes this handler with the given status; a status that is not a
     * KeyedValue finishes it with 40029.
     */
    public final Runnable resultFor(Object status) {
        return createTask(status instanceof KeyedValue ? (KeyedValue) status : ProxyError.lookup(40029));
    }

    public final FramedChannel getResult() {
        return this.result;
    }
}
