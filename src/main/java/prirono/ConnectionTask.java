/*
 * An IdleTimer bound to a source slot and a SplitSender. On timeout it asks the handler to retry
 * fetching from that slot, and resume makes the timer active again.
 */
package prirono;

public final class ConnectionTask extends IdleTimer {

    protected ConnectionTask(SourceSlot source_, SplitSender handler_) {
        super(handler_);
        this.source = source_;
        this.handler = handler_;
        if(source_.source.route.available() == 1 ) maxUses = 1;
    }

    @Override
    protected void onTimeout() {
        handler.retryFetch(source);
    }


    void resume() {
        setActive(true);
    }

 

    final SourceSlot source;
    final SplitSender handler;

    @Override
    public String toString() {
        return source.source.key;
    }

}
