package prirono;

public class RequestTask implements Runnable {
    final ProxyTargetManager source;
    private final ChainedRequest target;
    private final Position lowerBound;
    private final Program channel;
    private final Position upperBound;



    RequestTask(ProxyTargetManager source, ChainedRequest target, Position lowerBound, Program channel, Position upperBound) {
        this.source = source;
        this.target = target;
        this.lowerBound = lowerBound;
        this.channel = channel;
        this.upperBound = upperBound;
    }

    @Override
    public void run() {
        // Skipped once the target has failed.
        if(!this.target.isFailure()) {
            TargetState state = this.source.currentState();
            // When the stream is unavailable, the target just gets a position at the current
            // offset and no subscription is made.
            if(state.noTarget) {
                ChainedRequest.assignFrom(this.target, new Position(0L, state.readySeq));
            } else {
                // The current offset must lie past the lower bound's byte offset. Otherwise
                // checkArgumentMessage gets both values in its message.
                if(state.readySeq <= this.lowerBound.byteOffset) {
                    Preconditions.checkArgumentMessage(false, "{%]CKv" + state + "\n{%]ClG" + this.lowerBound);
                }

                // Subscribes from the current offset up to upperBound. The target is linked to the
                // new request, then takes its state.
                ChainedRequest next = this.source.subscribe(this.channel, this.upperBound, new Position(0L, state.readySeq));
                this.target.linkTo((TaskQueue3)next);
                ChainedRequest.assignFrom(this.target, next);
            }

        }
    }
}
