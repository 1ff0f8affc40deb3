package prirono;

/**
 * A {@link Connector4} that can report being done.
 */
public interface Completable extends Connector4 {

    public boolean isDone();

}
