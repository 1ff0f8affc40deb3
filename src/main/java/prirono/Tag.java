package prirono;

/**
 * Marker interface without members.
 */
public interface Tag {
}
