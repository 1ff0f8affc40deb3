package prirono;

/**
 * Opens a fresh Connection2 in the controller's context and connects through it, with a Callback
 * bound to that connection.
 */
public class SessionStarter
implements Runnable {
    final Controller owner;

    @Override
    public void run() {
        Connection2 connection = new Connection2(Controller.getContext(this.owner), false, true, true);
        Controller.connectVia(this.owner, connection, new Callback(this, connection));
    }

    SessionStarter(Controller controller) {
        this.owner = controller;
    }

    static Controller getOwner(SessionStarter worker) {
        return worker.owner;
    }
}
