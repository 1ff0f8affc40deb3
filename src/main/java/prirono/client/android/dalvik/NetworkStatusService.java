package prirono.client.android.dalvik;

/**
 * Follows the network connection and tells its listeners of each change.
 */
public interface NetworkStatusService {
  NetworkStatus getNetworkStatus();

  void addListener(NetworkEventListener listener);

  void removeListener(NetworkEventListener listener);
}
