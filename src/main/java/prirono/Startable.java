/*
 * A single start() hook for objects that are started explicitly.
 */
package prirono;

public interface Startable {
    void start();
}
