package prirono;

/**
 * Something that ended with an outcome on behalf of a named owner; problem reports name that owner
 * as the top-level task.
 */
public interface StatusSource {

    Outcome getOutcome();

    Dispatcher getOwner();
}
