package prirono;

/**
 * A long-lived service task of a program; subclasses keep their state until onShutdown.
 */
public abstract class ManagedService extends SequentialTaskRunner {
    /** The program the service runs on. */
    protected final Program scheduler;

    protected ManagedService(Program program) {
        super(program);
        this.scheduler = program;
    }
}
