/*
 * Exposes a transfer's session number, name and ConnectionType stream, and lets callers add
 * listeners.
 */
package prirono;

public interface StreamTransfer {
public abstract long getSessionNumber();
public abstract void addListener(LogSink taskListener);
public abstract String getName();
public abstract ConnectionType getStream();
}
