package prirono;

/**
 * Time source reading wall-clock milliseconds. start() needs no setup, so it is empty.
 */
public final class SystemTimer extends TimestampedEntry {

    @Override
    public long currentTime() {
        return SystemClock3.wallClockMillis();
    }

    @Override
    public void start() {
    }
}
