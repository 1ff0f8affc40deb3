package prirono;

/**
 * Adds no methods, so a type can only be tested for it with instanceof.
 */
public interface Tagged2 
{
    // Marker interface.
}
