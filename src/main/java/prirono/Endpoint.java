package prirono;

/**
 * Marks the remote end a channel reports when it ends.
 */
public interface Endpoint
{
}
