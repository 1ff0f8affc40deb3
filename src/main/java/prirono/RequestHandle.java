package prirono;

/**
 * Associates a request with the new connection.
 */
public class RequestHandle extends SocketResultBase {

    /**
     * Stays null until setRequest is called.
     */
    private PeerHandler request;

    /**
     * Returns the request attached to this connection.
     * @return the request attached to this connection.
     */
    public final PeerHandler getRequest() {
        return this.request;
    }

    public RequestHandle(final ConnectionContext context,
                         final StreamFactory2 localAddr) {
        super(context, localAddr);
    }

    /**
     * Creates a handle that reports <code>error</code> at once.
     * @param context The context of the connection.
     * @param remoteAddr The address of the connection.
     * @param error The error code to report.
     * @return the new handle.
     */
    public static RequestHandle create(final ConnectionContext context,
                                       final StreamFactory2 remoteAddr,
                                       final int error) {
        final RequestHandle r = new RequestHandle(context, remoteAddr);
        // The error is reported before the handle is returned, so callers receive it already
        // carrying the error.
        r.reportError(error);
        return r;
    }

    /**
     * Refuses a channel offered for this handle: the channel is closed and the handle fails with
     * 40025, named by reason.
     */
    public final void reject(final ChannelHandler channel, final String reason) {
        channel.close();
        this.setState(ProxyError.create(40025, reason));
    }

    /**
     * Stores the request and attaches it to the connection.
     * @param request The request to attach to the connection.
     */
    public final void setRequest(final PeerHandler request) {
        // The field is set before attach, so getRequest already returns it during attach.
        this.request = request;
        this.attach((EventTarget) request);
    }
}
