package prirono;

import prirono.util.RingBuffer;

/**
 * Waits for a connection, sends an HTTP request over it and reports the connection
 * or the failure to a listener.
 */
public final class AuthConnectTask extends SequentialTaskRunner implements Runnable {
    final ResultFuture connectFuture;
    final HttpEndpoint owner;
    final ConnectionType connectionType;
    final RingBuffer settings;
    final HttpRequestHeader request;
    final DigestSessionHandler listener;
    ChannelHandler connection;
    HttpRequestTask authRequest;

    /** Run when the connection result is available, and register with it and the listener */
    @Override
    protected void begin() {
        // run is called once the future completes.
        this.connectFuture.submit((Runnable) this);
        
        attach(connectFuture);
        attach(listener);
    }

    /**
     * Send the HTTP request once the connection is available, or fail if there is none.
     */
    @Override
    public void run() {
       	connection = connectFuture.getResultChannel();
        
        // No connection: fails with the future as reason, and there is nothing to close.
        if (connection==null) {
        	adoptResult((StateReader) connectFuture, "authconnect");
        	return;
        }
    	
    	HttpRequestHeader request = new HttpRequestHeader();
        // The URL uses the host name if one is configured, otherwise the endpoint address; the
        // Host header falls back the same way.
        if (owner.host != null) {
            request.setPath("http://" + owner.host + "/");
            request.setHostHeader(owner.host);
        } else {
            String base = owner.target.getRootAddress().toString();
            request.setPath("http://" + base + "/");
            request.setHostHeader(((owner.host!=null) ? owner.host : base));
        }
        authRequest = new HttpRequestTask(connection, request, connectionType);
        // AuthResponseTask is passed as the follow-up for the request child.
        startChild(authRequest, new AuthResponseTask(this));
    }

    AuthConnectTask(HttpEndpoint endpoint, ConnectionContext context, ResultFuture future, ConnectionType connectionType, RingBuffer data, HttpRequestHeader header, DigestSessionHandler listener) {
    	super(context.config);
	   this.owner = endpoint;
	   this.connectFuture = future;
	   this.connectionType = connectionType;
	   this.settings = data;
	   this.request = header;
	   this.listener = listener;
    }

    @Override
    protected void onStop() {
        // Exactly one listener call is made; on failure any connection obtained is closed first.
        if (isConnected()) {
        	// Give the connection to the listener
        	listener.attachSession(connection);
        } else {
            // Close any connection obtained
        	if (connection!=null) connection.close();

            listener.onOutcome(getOutcome());
        }
    }

    /**
     * Attaches the child and starts it; then runs once the child has finished.
     */
    private void startChild(SequentialTaskRunner child, Runnable then) {
        attach(child);
        child.start();
        child.submit(then);
    }

    static void runChildFor(AuthConnectTask task, SequentialTaskRunner child, Runnable then) {
        task.startChild(child, then);
    }

    static Runnable createTaskFor(AuthConnectTask task, int code) {
        return task.createTaskFor(code);
    }

    static boolean applyStateOf(AuthConnectTask task, int code) {
        return task.applyState(code);
    }
}
