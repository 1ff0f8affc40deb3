package prirono.util;

/**
 * Marker2 - a marker interface.
 */
public interface Marker2 {
}
