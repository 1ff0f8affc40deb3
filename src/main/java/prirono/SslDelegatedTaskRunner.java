package prirono;

/**
 * Runs the SSL engine's delegated tasks one by one on worker threads. Once none is left, the
 * handshake's wrap step is submitted again to the handler's timer.
 */
final class SslDelegatedTaskRunner implements Runnable
{
    final SslHandshakeHandler owner;

    SslDelegatedTaskRunner(final SslHandshakeHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        final Runnable task = SslHandshakeHandler.getExecutor(owner).getDelegatedTask();
        final Runnable next = SslHandshakeHandler.getWrapTask(owner);
        if (task == null)
        {
            owner.timer.submit(next);
            return;
        }
        final WrappedTask worker = new WrappedTask(this, owner.timer, "ssltask", task);
        // Runs again once the worker is done, to take the next delegated task.
        worker.submit(this);
        worker.start();
    }
}
