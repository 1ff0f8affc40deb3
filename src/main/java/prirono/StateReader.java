package prirono;

/**
 * Read-only view of a state: readiness, count, closed and connected flags, a label and a value.
 */
public interface StateReader {
    boolean isReady();
    int getCount();
    boolean isClosed();
    boolean isConnected();
    String getLabel();
    Object getValue();
}
