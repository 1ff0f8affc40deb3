package prirono;

/**
 * Opens a fresh StreamSession in the controller's context and connects through it, with a Callback
 * bound to that connection.
 */
public class SessionStarter
implements Runnable {
    final ProxyHttpTest owner;

    @Override
    public void run() {
        StreamSession connection = new StreamSession(ProxyHttpTest.getOwner(this.owner), false, true, true);
        ProxyHttpTest.connectVia(this.owner, connection, new StarterReplyTask(this, connection));
    }

    SessionStarter(ProxyHttpTest controller) {
        this.owner = controller;
    }

    static ProxyHttpTest getOwner(SessionStarter worker) {
        return worker.owner;
    }
}
