/*
 * Declares an empty interface with no methods.
 */
package prirono;

public interface Marker3 {
}
