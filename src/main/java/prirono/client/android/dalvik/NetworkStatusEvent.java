package prirono.client.android.dalvik;

/**
 * Sends one network status to the client process, on the session's scheduler.
 */
public class NetworkStatusEvent implements Runnable {
  @Override
  public void run() {
    session.sendNode(session.toXml(status));
  }

  NetworkStatusEvent(final DalvikSession session, final NetworkStatus status) {
    this.session = session;
    this.status = status;
  }

  final DalvikSession session;
  private final NetworkStatus status;
}
