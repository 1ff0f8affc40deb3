package prirono;

/**
 * Marks a handle held by a service.
 */
public interface Handle
{
}
