package prirono;

/**
 * Reports the session's stats for the owner's owner to finishProbe.
 */
public class ReceiverReplyTask implements Runnable {

    public void run() {
        ProxyHttpTest.finishProbe(owner.getOwner(), session.getStats());
    }

    private final StreamSession session;
    final AuthHeaderReceiver owner;

    ReceiverReplyTask(AuthHeaderReceiver owner_,
            StreamSession session_) {
        this.owner = owner_;
        session = session_;
    }

}
