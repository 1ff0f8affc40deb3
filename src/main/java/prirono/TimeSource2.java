/*
 * Extends TimeSource with currentTime and isReady4, and provides shared system-time and wall-clock
 * instances.
 */
package prirono;

public interface TimeSource2 extends TimeSource {
    public static final TimeSource2 SYSTEM_TIME = new SystemTimeSource();

    public static final TimeSource2 SYSTEM_CLOCK = new WallClockTimeSource();

    public abstract long currentTime();

    public abstract boolean isReady4();
}
