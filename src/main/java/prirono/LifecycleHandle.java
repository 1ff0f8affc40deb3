/*
 * Contract for something that can be connected, disconnected and asked for its scheduling program.
 */
package prirono;

public interface LifecycleHandle {
  void connect   ();
  void disconnect();
  Program getScheduler   ();
}
