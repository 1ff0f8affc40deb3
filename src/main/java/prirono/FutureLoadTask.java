package prirono;

/**
 * Runs once the ready position has moved past the one a subscription waited for, and subscribes
 * again from the same start; the waiting request then takes the new one's state.
 */
public class FutureLoadTask implements Runnable {
    final ProxyTargetManager source;
    private final ChainedRequest target;
    private final Program channel;
    private final Position startPos;
    private final Position limit;

    FutureLoadTask(ProxyTargetManager source, ChainedRequest target, Program channel, Position startPos, Position limit) {
        this.source = source;
        this.target = target;
        this.channel = channel;
        this.startPos = startPos;
        this.limit = limit;
    }

    @Override
    public void run() {
        // Skipped once the target has failed.
        if (!(this.target.hasEnded() && !this.target.isConnected())) {
            ChainedRequest next = this.source.subscribe(this.channel, this.startPos, this.limit);
            ChainedRequest.chainFrom(this.target, next);
        }
    }
}
