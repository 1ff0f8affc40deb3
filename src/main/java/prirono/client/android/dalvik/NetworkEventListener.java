package prirono.client.android.dalvik;

/**
 * Told each time the network status changes.
 */
public interface NetworkEventListener {
  void newStatus(NetworkStatus status);
}
