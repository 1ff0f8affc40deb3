package prirono;

public class RelayedConnectTask implements Runnable {
    private final ChannelAddress connector;
    private final ConnectionContext address;
    private final ConnectionType options;
    private final ConnectionContext fallback;
    private final ResultHandler4 future;

    /**
     * The live request's result goes to a ConnectionDispatch that also holds this task, the
     * fallback context and the caller's future.
     */
    public void run() {
        ResultHandler4 liveFuture = connector.createRequest(address, options);
        liveFuture.submit(new ConnectionDispatch(this, liveFuture, fallback, future));
    }

    RelayedConnectTask(ChannelAddress connector, ConnectionContext address,
            ConnectionType options, ConnectionContext fallback,
            ResultHandler4 future) {
        this.connector = connector;
        this.address = address;
        this.options = options;
        this.fallback = fallback;
        this.future = future;
    }

}
