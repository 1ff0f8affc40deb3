/*
 * Reads whether the connector's current connection is connected, then clears it. If connected, it
 * schedules the retry task after at least 3000 and reconnects; otherwise it reconnects at the
 * stored position.
 */
package prirono;

public class ServerSwitchTask implements Runnable {

  @Override
  public void run() {
    boolean connected = RetryingConnector.getConnection(connector).isConnected();
    RetryingConnector.setConnection(connector, (TimeGetter) null);
    if (connected) {
      RetryingConnector.scheduleOn(
          connector, Math.max(3000, RetryingConnector.pollDelayOf(connector)),
          RetryingConnector.getRetryTask(connector));
      connector.session.reconnect();
    } else {
      connector.session.reconnect(pos);
    }
  }

  ServerSwitchTask(RetryingConnector t,
          Position pl) {
    connector = t;
    pos = pl;
  }

  final RetryingConnector connector;
  private final Position pos;
}
