package prirono;

public abstract class StatusHolder extends AbstractTerminable implements EventTarget {
    protected Object value;
    /**
     * Starts at 10000. isStopped is true only for code 40001.
     */
    protected int code = 10000;

    @Override
    public final int getCode() {
        return this.code;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final boolean isStopped() {
        return this.code == 40001;
    }

    @Override
    public final boolean isRunning() {
        return StatusCodes.isRunningCode(this.code);
    }

    @Override
    public final boolean isFailure() {
        return StatusCodes.isFailureCode(this.code);
    }

    @Override
    public String describe() {
        // Prefers the value's text and falls back to describing the code.
        return this.value != null?this.value.toString():StatusCodes.describeCode(this.code);
    }
}
