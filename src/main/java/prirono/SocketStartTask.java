/*
 * When run, adopts the socket as the context's result, named "socket", if the socket is no longer
 * in progress. Otherwise it passes the request, the context, the connection context and the type
 * to KeyedRequest.dispatchFrom.
 */
package prirono;

public class SocketStartTask implements Runnable {

    @Override
    public void run() {
        if (!socket.isInProgress()) {
            context.adoptResult(socket, "socket");
        } else {
            KeyedRequest.dispatchFrom(owner, context, handler, connection);
        }
    }

    SocketStartTask(final KeyedRequest _owner,
                    final GuardedTaskQueue _socket,
                    final ResultHandler4 _context,
                    final ConnectionContext _h,
                    final ConnectionType _connection) {
        owner = _owner;
        socket = _socket;
        context = _context;
        handler = _h;
        connection = _connection;
    }

    final KeyedRequest owner;

    private final GuardedTaskQueue socket;

    private final ResultHandler4 context;

    private final ConnectionContext handler;

    private final ConnectionType connection;

}
