/*
 * Defines a retry delay sequence with its current value, the next step, an exhaustion test and a
 * reset.
 */
package prirono.util;

public interface Backoff {
    long value();
    long next();
    boolean isExhausted();
    void reset();
}
