package prirono;

/**
 * Unless its {@link DeferredTaskQueue} is finished, attaches the request with
 * its message when the code is 0, otherwise applies the code.
 */
public class DeferredAction implements Runnable {
    final DeferredTaskQueue owner;

    private final boolean logging;
    private final TaskQueue3 request;
    private final int code;
    
    private final String message;

    DeferredAction(DeferredTaskQueue k, boolean logging, TaskQueue3 p, int i,
            String s) {
        owner = k;
        this.logging = logging;
        request = p;
        code = i;
        message = s;
    }

    @Override
    public void run() {
        DeferredTaskQueue channel = this.owner;
        // Does nothing once the queue is finished. Code 0 attaches the request with its message;
        // any other code is applied to the queue instead.
        if (!channel.isFinished()) {
            // Whether to log is fixed when the action is constructed.
            if (logging) {
                Log2.log((Object) ("{%]THg"
                                + channel + "{%]KIN"
                                + request + "{%]35G"
                                + request.getLabel()), 15, "{%]jl+");
            }
            if (code == 0) {
                channel.attachWithMessage(request, message);
            } else {
                channel.applyCode(code);
            }
        }
    }
}
