/*
 * Produces Backoff instances and requires each implementation to declare its own toString.
 */
package prirono.util;

public interface BackoffFactory {
    Backoff getBackoff();
    @Override String toString();
}
