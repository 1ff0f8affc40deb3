package prirono;

/**
 * Base class for results
 */
public abstract class ResultBase extends AbstractTerminable implements StateReader {
    private Object value;
    Outcome cachedOutcome;

    /**
     * State 10000 is the initial state; describe() is true only while the state still holds it.
     */
    protected int state = 10000;

    @Override
    public Object getValue() {
        return this.value;
    }

    /**
     * Adopt the result of another task
     * 
     * @param j the result to adopt
     * @param prefix label to wrap the adopted value with
     * @return the result of applying the adopted state
     */
    protected final boolean adoptResult(StateReader j, String prefix) {
        // A result that is already ready keeps its state, and adopting anything returns false.
        if (hasEnded())
            return false;

        int s = j.getStateCode();
        Object v = j.getValue();
        boolean res;

        // A source with no value is adopted as state 40025, with the source's label as the value.
        if (v == null) {
            v = j.getLabel();
            Log2.log((Object) ("{%]47t" + prefix + "{%]Zce" + v + "{%]D42" + this), 5, "{%]nwu");
            s = 40025;
        }
        // Only a non-empty prefix wraps the value. CONNECT_TASK is never wrapped, because setState
        // requires state 40001 and that value to come together.
        if (prefix != null && prefix.length() != 0 && v != TaskTypes.okOutcome) {
            v = new prirono.MessageKey(j, prefix);
        }
        res = applyStateValue(s, v);
        return res;
    }

    protected final void setState(int newState, Object value) {
        // The new state must pass isShutdownCode, which hasEnded() also uses, and the value must be
        // non-null.
        Preconditions.checkState(StatusCodes.isShutdownCode(newState));
        Preconditions.checkState(value != null);
        // State 40001 without CONNECT_TASK, or CONNECT_TASK with any other state, fails the check.
        if ((newState == 40001) != (value == TaskTypes.okOutcome)) {
            Preconditions.checkStateMessage(false, "{%]pZO" + newState + "{%]nes" + value + "{%]ZQD" + value.getClass().getCanonicalName() + "{%]D5i" + this);
        }
        this.value = value;
        this.state = newState;
    }

    protected final boolean adoptOutcome(KeyedValue s) {
        // A null outcome is adopted as state 40025 with the value "(null)".
        if (s == null) {
            Log2.log((Object) (this + "{%]wQ1"), 5, "{%]nwu");
            return applyStateValue(40025, "(null)");
        }
        return applyStateValue(s.getResultCode(), s.getValue2());
    }

    protected final void fireCallback(EventTarget c, Outcome outcome) {
        if (c != null) {
            if (c instanceof EventHandler) {
                ((EventHandler) c).handle(outcome.chainNamed("{%]tbI", this));
            } else if (c.isInProgress()) {
                c.onStatus(outcome.chainNamed("{%]cM6", this));
            }
        }
    }

    protected final Outcome getOutcome() {
        // The outcome is built on the first call and reused for as long as cachedOutcome stays
        // set.
        if (this.cachedOutcome == null) {
            if (this.value != null) {
                this.cachedOutcome = Outcome.create(this, this.value);
            } else {
                // Before any value exists, the outcome falls back to STOP chained with this
                // result.
                Log2.log((Object) "{%]8LN", 5, "{%]nwu");
                this.cachedOutcome = Outcome.STOP.chain(this);
            }
        }
        return this.cachedOutcome;
    }

    /**
     * Adopt the given outcome as this task's state
     * 
     * @param state the outcome to adopt
     */
    @Override
    public void onStatus(Outcome state) {
        adoptOutcome((KeyedValue) state);
    }

    @Override
    public String getLabel() {
        // Before a value is set, the label is the description of the state.
        return value != null ? value.toString() : StatusCodes.describe(state);
    }

    @Override
    public final boolean isInProgress() {
        return StatusCodes.isRunningCode(state);
    }

    @Override
    public final boolean hasEnded() {
        return StatusCodes.isShutdownCode(state);
    }

    protected final boolean adopt(StateReader j) {
        return adoptResult(j, "\uEECC");
    }

    public final boolean describe() {
        return state == 10000;
    }

    static final Object defaultValue(int s) {
        Object task = TaskTypes.forCode(s);
        // A code with no task type gets its text description as its value.
        return task != null ? task : StatusCodes.describe(s);
    }

    public final boolean describe2() {
        return StatusCodes.isOutcome(this.getValue());
    }

    /**
     * Return true if we have connected
     */
    @Override
    public final boolean isConnected() {
        return this.state == 40001;
    }

    @Override
    public final int getStateCode() {
        return this.state;
    }

    protected final boolean applyState(int newState) {
        return applyStateValue(newState, defaultValue(newState));
    }

    /**
     * @param s the task's state
     * @param v the task's value
     * @return if we succeeded
     */
    protected abstract boolean applyStateValue(int s, Object v);
}
