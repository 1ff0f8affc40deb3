package prirono;

/**
 * Doesn't do anything.
 */
public final class EmptyChannel extends NoOpTask {
}
