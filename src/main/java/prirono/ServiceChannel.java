package prirono;

/**
 * Adds no members of its own to Startable.
 */
public interface ServiceChannel extends Startable {
}
