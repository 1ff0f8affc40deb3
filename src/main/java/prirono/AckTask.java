package prirono;

public class AckTask implements Runnable {
    final HttpConnection session;
    private final StreamWriter request;

    @Override
    public void run() {
        // A stopped request counts as success: the started flag is set, the receiver is attached
        // if present, then onStart runs. Otherwise the request is logged and sendFailure is
        // called.
        if(this.request.isConnected()) {
            Log2.log((Object)("{%]APR\n" + HttpConnection.getOkHeaders(this.session) + "\n{%]FE9" + this.session.getRemote()), 15, "{%]R0P");
            HttpConnection.setStarted(this.session, true);
            if(this.session.readHandler != null) {
                HttpConnection.getSource(this.session).setReadHandler(this.session.readHandler);
            }

            this.session.onStart();
        } else {
            Log2.log((Object)("{%]THg" + this.session + "{%]KIN" + this.request + "{%]35G" + this.request.describe()), 10, "{%]R0P");
            HttpConnection.closeWith(this.session, this.request);
        }
    }

    AckTask(HttpConnection session, StreamWriter request) {
        this.session = session;
        this.request = request;
    }
}
