package prirono;

/**
 * Marks a class that resolves host names to addresses.
 */
public interface NameResolver
{
}
