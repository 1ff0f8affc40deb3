package prirono;

public class AuthHeaderReceiver implements Runnable {
    final ProxyHttpTest owner;

    AuthHeaderReceiver(ProxyHttpTest owner) {
        this.owner = owner;
    }

    /**
     * Opens a session to the owner's host and hands its reply to finishProbe.
     */
    public void run() {
        StreamSession session = new StreamSession(ProxyHttpTest.getOwner(owner), false,
                !ProxyHttpTest.isConnect(owner), false);
        ProxyHttpTest.connectVia(owner, session, new ReceiverReplyTask(this, session));
    }

    ProxyHttpTest getOwner() {
        return owner;
    }
}
