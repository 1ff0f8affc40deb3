/*
 * A sequential task that runs an NTLM handshake when its auth model supplies a session handler. It
 * first sets the request to HTTP/1.1 with a user agent, then runs the handshake over a child
 * ConnectionTest. Without a handler it ends at once with an empty reason and state 40001. The
 * static helpers let package classes read the endpoint and reason, set the reason and apply a
 * final state.
 */
package prirono;

import prirono.client.AuthHandler;

public final class HttpRequestTask extends SequentialTaskRunner {

    private final ChannelHandler              endpoint;
    private String eot;
    private final HttpRequestHeader     message;
    private final ConnectionType     authModel;
    
    public HttpRequestTask(ChannelHandler endpoint_,
            HttpRequestHeader message_, ConnectionType authModel_) {
        super(endpoint_.getProgram());
        endpoint = endpoint_;
        message = message_;
        authModel = authModel_;
    }
    
   
    public String getReason() {
        return eot;
    }

  
    @Override
    protected void begin() {
        // Both an auth configuration and a live session are needed; either one missing falls
        // through to the failure path.
        if (authModel.auth != null) {
            AuthHandler handler_ = authModel.auth.getSession();
            if (handler_ != null) {
                // Submitted before the child starts, so the handler is registered with this task
                // ahead of the handshake.
                useAuth(handler_);

                message.setVersion("HTTP/1.1");
                message.addUserAgent();

                Log2.log(message, "{%]dVB" + endpoint, 15, "{%]ZSx");
                ConnectionTest onAuth_ = new ConnectionTest(endpoint, message, false,
                        false, null);
                // The NtlmHandshake is submitted to the child as its completion action before the
                // child is started.
                attach(onAuth_, new NtlmHandshake(this, onAuth_, handler_));
                return;
            }
        }
        // Set before applyState, so code reacting to the state change already sees a non-null
        // reason.
        eot = "";
        applyState(40001);
    }

    /**
     * The auth handler is closed when this task ends.
     */
    private void useAuth(AuthHandler handler) {
        submit(prirono.util.Runnables.toRunnable(handler));
    }

    /**
     * Starts the child as part of this task; onDone runs once the child has finished.
     */
    private void attach(SequentialTaskRunner child, Runnable onDone) {
        // The child is attached before onDone is submitted and before it starts.
        attach(child);
        child.submit(onDone);
        child.start();
    }

    static ChannelHandler getSocket(HttpRequestTask task) {
        return task.endpoint;
    }

    static void setReason(HttpRequestTask task, String reason) {
        task.eot = reason;
    }

    static String getReasonOf(HttpRequestTask task) {
        return task.eot;
    }

    static boolean failWith(HttpRequestTask task, int code) {
        return task.applyState(code);
    }

}
