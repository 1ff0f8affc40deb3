package prirono;

/**
 * A transfer's size, name and connection type, plus a listener.
 */
public interface StreamTransfer {
public abstract long getSize();
public abstract void setListener(LogSink taskListener);
public abstract String getName();
public abstract ConnectionType getStream();
}
