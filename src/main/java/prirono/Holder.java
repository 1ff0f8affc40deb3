package prirono;

/**
 * Holds a value and a {@link StatusListener2}.
 */
public interface Holder {
    Object getValue();

    /**
     * The StatusListener2 paired with the value from getValue.
     */
    StatusListener2 getTarget();
}
