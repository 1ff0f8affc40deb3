/*
 * Returns wall-clock milliseconds from SystemClock3 for both nowMillis and currentTime, and
 * reports isReady4 as false.
 */
package prirono;

public class SystemTimeSource implements TimeSource2 {
    @Override
    public long nowMillis() {
        return this.currentTime();
    }

    @Override
    public long currentTime() {
        return SystemClock3.wallClockMillis();
    }

    SystemTimeSource() {
    }

    @Override
    public boolean isReady4() {
        return false;
    }
}
