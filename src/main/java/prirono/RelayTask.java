/*
 * Offers the socket to each listener in array order. It then passes the socket to
 * TcpSelector.failOf for the relay's owner and enqueues that owner onto itself.
 */
package prirono;

public class RelayTask
implements Runnable {
    final Relay owner;
    private final Acceptor2[] listeners;
    private final KeyedValue socket;

    @Override
    public void run() {
        for (int i = 0; i < this.listeners.length; i++) {
            this.listeners[i].accept(this.socket);
        }
        TcpSelector.failOf(Relay.getOwner(this.owner), this.socket);
        TcpSelector.enqueueOf(Relay.getOwner(this.owner), (Object) Relay.getOwner(this.owner));
    }

    RelayTask(Relay relay, Acceptor2[] listeners, KeyedValue socket) {
        this.owner = relay;
        this.listeners = listeners;
        this.socket = socket;
    }
}
