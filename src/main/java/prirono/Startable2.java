/*
 * A single no-argument start hook with no result, left to implementations.
 */
package prirono;

public interface Startable2
{
    void start();
}
