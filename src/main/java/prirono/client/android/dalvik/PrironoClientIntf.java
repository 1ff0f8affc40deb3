package prirono.client.android.dalvik;

/**
 * What the Android service sees of the running client: its OSA port, its state, a way to stop
 * it and a handler run once it has stopped.
 */
public interface PrironoClientIntf {
  /**
   * Stops the client; the trigger says why. May be called from any thread.
   */
  void signalAndStopMT(String trigger);

  void registerCompletionHandler(Runnable onStoppedRunnable);

  /**
   * 0 when connected, 1 while starting, 2 otherwise.
   */
  int status();

  /**
   * 0 until the client has reported its port.
   */
  int getOsaPort();
}
