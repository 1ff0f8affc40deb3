package prirono;

/**
 * A callback a Program may hold; it declares nothing of its own.
 */
public interface Hook {
}
