package prirono;

/**
 * The result callback for what happens after a session is established.
 */
public class SessionCallback implements ObjectCallback {

    final ProxyTargetManager owner;
    private final long timeout;

    /**
     * Creates a context for completing <code>owner</code> when a session is
     * created.
     * @param owner The setup to complete when a session is created.
     */
    SessionCallback(final ProxyTargetManager owner,
                    final long timeout) {
        this.owner = owner;
        this.timeout = timeout;
    }

    /**
     * Attaches the new queue to the <code>owner</code> and runs the timeout
     * task once.
     * @param object The newly created queue.
     */
    @Override
    public void accept(final Object object) {
        final TaskQueue3 queue = (TaskQueue3) object;
        // The queue is attached to owner before the timeout task is built for it.
        ProxyTargetManager.attachPending(this.owner, queue);
        final Runnable timeoutTask =
            new TimeoutTask(this, this.timeout, queue);
        queue.submit(ProxyTargetManager.runQueueOf(this.owner).addAndWrap(timeoutTask));
        // The timeout task is run once here directly.
        timeoutTask.run();
    }

    static ProxyTargetManager getOwner(final SessionCallback s) {
        return s.owner;
    }
}
