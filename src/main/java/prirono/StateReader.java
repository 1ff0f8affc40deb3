package prirono;

/**
 * Read-only view of a state: ended, count, in-progress and connected flags, a label and a value.
 */
public interface StateReader {
    boolean hasEnded();
    int getStateCode();
    boolean isInProgress();
    boolean isConnected();
    String getLabel();
    Object getValue();
}
