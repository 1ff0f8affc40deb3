package prirono;

public abstract class StatusHolder extends AbstractTerminable implements EventTarget {
    protected Object value;
    /**
     * Starts at 10000. isConnected is true only for code 40001.
     */
    protected int code = 10000;

    @Override
    public final int getStateCode() {
        return this.code;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final boolean isConnected() {
        return this.code == 40001;
    }

    @Override
    public final boolean isInProgress() {
        return StatusCodes.isRunningCode(this.code);
    }

    @Override
    public final boolean hasEnded() {
        return StatusCodes.isShutdownCode(this.code);
    }

    @Override
    public String getLabel() {
        // Prefers the value's text and falls back to describing the code.
        return this.value != null?this.value.toString():StatusCodes.describe(this.code);
    }
}
