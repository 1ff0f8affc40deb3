/*
 * An empty marker interface, implemented by IdleTimeTracker.
 */
package prirono;

public interface Marker2 {
}
