package prirono;

/**
 * Adds no members of its own to Endpoint4.
 */
public interface ServiceChannel extends Endpoint4 {
}
