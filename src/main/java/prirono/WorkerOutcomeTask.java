package prirono;

/**
 * Runs handleValue and then canHandle on the owner's host, in that order.
 */
public class WorkerOutcomeTask implements Runnable
{
    final CallbackTask owner;
    private final KeyedValue value;

    @Override
    public void run()
    {
        AbstractWorker.handleValue(CallbackTask.getHost(this.owner), CallbackTask.getHost(this.owner));
        AbstractWorker.canHandle(CallbackTask.getHost(this.owner), this.value);
    }

    @Override
    public String toString()
    {
        return "{%]zvZ" + CallbackTask.getHost(this.owner);
    }

    WorkerOutcomeTask(CallbackTask owner, KeyedValue value)
    {
        this.owner = owner;
        this.value = value;
    }
}
