package prirono;

/**
 * Passes the stats of a {@link StreamSession} to the owner of a {@link SessionStarter}.
 */
public class StarterReplyTask implements Runnable {
    final SessionStarter channel;

    private final StreamSession payload;

    @Override
    public void run() {
        // The session's stats are read when the task runs, not when it is created.
        ProxyHttpTest.finishProbe(SessionStarter.getOwner(channel), payload.getStats());
    }

    StarterReplyTask(SessionStarter tx, StreamSession t1) {
        channel = tx;
        payload = t1;
    }
}
