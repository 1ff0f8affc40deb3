package prirono;

/**
 * Clock backed by System.currentTimeMillis; nowMillis and currentTime return the same value.
 */
public class WallClockTimeSource implements TimeSource2 {

    /**
     * Returns the current time as understood by this clock.
     * @return the current time as understood by this clock.
     */
    @Override
    public long nowMillis() {
        return this.currentTime();
    }

    /**
     * Returns the current time in milliseconds.
     * @see System#currentTimeMillis()
     * @return the current time in milliseconds.
     */
    @Override
    public long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Creates a new instance.
     */
    WallClockTimeSource() {
    }

    /**
     * Always returns <code>false</code> for this clock.
     * @return <code>false</code>.
     */
    @Override
    public boolean isReady4() {
        return false;
    }
}
