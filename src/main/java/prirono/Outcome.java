package prirono;

public class Outcome implements KeyedValue {
    public static final Outcome STOP = new Outcome("Stop called");
    public static final Outcome NEVER_MIND = new Outcome("Never mind");
    public static final Outcome SHUTDOWN = new Outcome("Shutdown called");
    public static final Outcome SHUTDOWN_STOP = new Outcome("SHUTDOWN_STOP_CALLED");

    final Object value;

    Outcome wrap(Object value2) {
        return new Outcome(value2);
    }

    public Outcome(String message) {
        this((Object) message);
    }

    /**
     * Return this outcome extended by a labelled task
     * 
     * @param label the label of the new path node
     * @param task the task to add
     * @return the extended outcome
     */
    public final Outcome chainNamed(String label, StatusListener3 task) {
        // A new node wraps this outcome; this outcome is left unchanged.
        return new TracePathNode(label, Outcome.nameOf(task), this);
    }

    /**
     * Return this outcome extended by a task
     * 
     * @param task the task to add
     * @return the extended outcome
     */
    public final Outcome chain(StatusListener3 task) {
        return create(task, this);
    }

    final Object unwrap() {
        Object inner = value;
        // unwrap follows nested TracePathNode values down to the innermost value that is not a
        // node.
        while (inner instanceof TracePathNode) {
            inner = ((TracePathNode) inner).value;
        }
        return inner;
    }

    final Object getInner() {
        return unwrap();
    }

    @Override
    public String toString() {
        return value.toString();
    }

    private Outcome(Object value2) {
        this.value = value2;
    }

    @Override
    public final Object getValue2() {
        // The outcome itself becomes the value adopted by adoptOutcome.
        return this;
    }

    Outcome(Object value2, Outcome outcome) {
        // The outcome argument is not stored.
        this(value2);
    }

    public static Outcome create(StatusListener3 task, Object oldTask) {
        return new TracePathNode(null, Outcome.nameOf(task), oldTask);
    }

    @Override
    public final int getResultCode() {
        // Every outcome is adopted as state 40004.
        return 40004;
    }

    private static Object nameOf(StatusListener3 task) {
        // A null task is named "(null)"; any other task is named by its class.
        return task == null ? "(null)" : task.getClass();
    }

    public static final Outcome of(Object value2) {
        // The same value serves as both the node's name and its inner value.
        return new TracePathNode(null, value2, value2);
    }
}
