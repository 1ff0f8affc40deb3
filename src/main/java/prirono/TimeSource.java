/*
 * Supplies the current time in milliseconds; SYSTEM is a shared MonotonicTimeSource instance.
 */
package prirono;

public interface TimeSource {
    public long nowMillis();

    public static TimeSource SYSTEM = new MonotonicTimeSource();
}
