/*
 * Adapts a RouteHandle into a StatusListener2. close reports Outcome.STOP through onStatus, so
 * closing reaches the host the same way as any other status.
 */
package prirono;

/**
 * Forwards its calls to the host of the route.
 */
public class DelegatingTask extends RouteHandle implements StatusListener2 {

    @Override
    public final void close() {
        this.onStatus(Outcome.STOP);
    }

    @Override
    public final boolean remove(final Runnable toBeDisconnected) {
        return this.host.remove(toBeDisconnected);
    }

    protected DelegatingTask(final RouteHandle socket) {
        // Keeps the source's target but uses a fresh invocation made by the host's owner from the
        // host's arguments, not the source's host itself.
        super(socket.target, socket.host.owner.newInvocation(socket.host.arguments));
    }

    public DelegatingTask(final HostName urs, final RegistrySubscription s) {
        super(urs, s.current());
    }

    @Override
    public final void onStatus(final Outcome x) {
        host.onStatus(x);
    }

    @Override
    public final boolean getRootKind() {
        // The root kind is simply whether the host is in progress.
        return host.isInProgress();
    }

    @Override
    public final boolean submit(final Runnable toBeConnected) {
        return host.submit(toBeConnected);
    }
}
