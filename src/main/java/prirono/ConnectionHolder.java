package prirono;

/**
 * Base of the byte channels: a task that holds the read and write handlers of one connection.
 */
public abstract class ConnectionHolder extends SequentialTaskRunner {
    public ConnectionHolder(Program program) {
        super(program);
    }
}
