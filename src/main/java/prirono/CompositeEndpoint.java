package prirono;

/**
 * Combines Endpoint and StateSource with no members of its own.
 */
public interface CompositeEndpoint extends Endpoint, StateReader {}
