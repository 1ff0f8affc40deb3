package prirono.client.android.dalvik;

/**
 * Run when the host stops: takes the session off the network status service.
 */
public class NetworkListenerAdapter implements Runnable {
  @Override
  public void run() {
    SessionHost.getStatusService(session.host).removeListener(session);
  }

  NetworkListenerAdapter(final DalvikSession session) {
    this.session = session;
  }

  final DalvikSession session;
}
