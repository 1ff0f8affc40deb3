package prirono;

/**
 * The services of a Program: the factory that makes a ServiceChannel for each scheduled task,
 * bound to the program that runs them. Closing it marks it closed.
 */
public final class ServiceContext {

    final ServiceChannelFactory services;
    final Program program;
    private boolean closed;

    public ServiceContext(final ServiceChannelFactory services, final Program program) {
        Preconditions.checkArgument(program != null);
        this.services = services;
        this.program = program;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
