package prirono;

/**
 * Hands a new component to the listener.
 */
public class CrossProgramMoveTask implements Runnable {

    private final SessionListener host;
    private final Program executor;
    private final StreamFactory2 localAddr;
    private final StreamFactory2 remoteAddr;
    private final PendingStream options;

    @Override
    public void run() {
        // A new component is created on each run, with null as the last argument.
        this.host.onResult(new ManagedComponent(this.executor,
            this.localAddr,
            this.remoteAddr,
            this.options,
            null));
    }

    /**
     * Creates a callback that gives <code>host</code> a new component.
     * @param host The listener to notify.
     * @param executor The program the component runs within.
     * @param localAddr The local address.
     * @param remoteAddr The remote address.
     * @param options The stream the component is made for.
     */
    CrossProgramMoveTask(final SessionListener host,
                         final Program executor,
                         final StreamFactory2 localAddr,
                         final StreamFactory2 remoteAddr,
                         final PendingStream options) {
        this.host = host;
        this.executor = executor;
        this.localAddr = localAddr;
        this.remoteAddr = remoteAddr;
        this.options = options;
    }
}
