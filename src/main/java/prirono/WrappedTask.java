package prirono;

public class WrappedTask extends AbstractWorker {

    final SslDelegatedTaskRunner owner;

    /**
     * Each call runs the body synchronously on the caller's thread and always returns okOutcome.
     */
    @Override
    protected KeyedValue createHandler() {
        this.body.run();
        return TaskTypes.okOutcome;
    }

    WrappedTask(final SslDelegatedTaskRunner owner, final Program mapper,
            final String name, final Runnable body) {
        super(mapper, name);
        this.owner = owner;
        this.body = body;
    }

    private final Runnable body;

}
