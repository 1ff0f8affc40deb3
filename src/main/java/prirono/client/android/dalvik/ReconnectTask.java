/*
 * Run on the host's timer by signalAndStopMT: it fires the shared listeners, then schedules an
 * Outcome for the trigger string after 10000 ms.
 */
package prirono.client.android.dalvik;

import prirono.Outcome;

public class ReconnectTask implements Runnable {
  @Override
  public void run() {
    ClientHost.getListeners(host).fire();

    final long stageTimeoutMS = 10000;

    ClientHost.scheduleTimeout(host, stageTimeoutMS, ClientHost.wrapCallback(host, new Outcome(address)));
  }

  ReconnectTask(final ClientHost host, final String callbackHost) {
    this.host = host;
    this.address = callbackHost;
  }

  final ClientHost host;
  private final String address;
}
