/*
 * Creates a KeyedValue labelled "xcomponent socket" from the session's channel, then submits its
 * session wrapper to the session's owner.
 */
package prirono;

public class SocketOpener2
implements Runnable {
    final Session owner;

    @Override
    public void run() {
        KeyedValue socket = ProxyError.create(Session.getChannelOf(this.owner), "xcomponent socket");
        this.owner.owner.submit(Session.createWrapper(this.owner, socket));
    }

    SocketOpener2(Session session) {
        this.owner = session;
    }
}
