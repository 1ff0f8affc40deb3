/*
 * Worker thread that runs its host's createHandler and posts the outcome back to the host as a
 * WorkerOutcomeTask. When the call fails it posts a fallback outcome instead and rethrows.
 */
package prirono;

public class CallbackTask extends ManagedThread
{
    @Override
    public void runTask() {
        // This fallback is posted if createHandler throws anything that is not a RuntimeException.
        KeyedValue fallback = TaskTypes.internalErrorOutcome;
        KeyedValue result;

        try
        {
            try
            {
                result = host.createHandler();
            }
            catch (final RuntimeException e)
            {
                // A RuntimeException replaces the fallback with error 40025 and its message; the
                // rethrow reaches the outer catch, which posts that error.
                fallback = ProxyError.create(40025, "Caught exception: " + e.getMessage());
                throw e;
            }
        }
        catch (final Throwable e)
        {
            // Report the fallback result before propagating the failure
            host.post(new WorkerOutcomeTask(this, fallback));
            throw e;
        }

        host.post(new WorkerOutcomeTask(this, result));
        // Runs only after a successful call; the host's worker is cleared after the result is
        // posted.
        AbstractWorker.setWorker(host, (ManagedThread) null);
    }

    final AbstractWorker host;

    CallbackTask(final AbstractWorker host, final String name) {
        super(name);

        this.host = host;
    }

    static AbstractWorker getHost(final CallbackTask task) {
        return task.host;
    }
}
