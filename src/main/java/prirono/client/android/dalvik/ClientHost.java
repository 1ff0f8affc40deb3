/*
 * Hosts a local client process on a scheduler. When ready, it checks that the client directory
 * holds an "AllFilesCopied" marker, then starts a StreamOpener bound to IPv4 loopback and hands
 * its ready event to a ClientLauncher. The launcher, PortHandler, SocketHandler and ReconnectTask
 * reach the host's private fields through the static helpers here. PortHandler records the
 * reported osa port and then runs onPortReported, and status condenses the connection state to 0,
 * 1 or 2.
 */
package prirono.client.android.dalvik;

import java.io.File;

import prirono.IntListener;
import prirono.IpAddress;
import prirono.KeyedValue;
import prirono.Program;
import prirono.Countable;
import prirono.StateReader;
import prirono.StreamOpener;
import prirono.TaskQueue3;
import prirono.TaskScheduler2;
import prirono.client.android.OctoLogMessageReceiver;
import prirono.util.Listener;

public final class ClientHost extends TaskScheduler2 implements PrironoClientIntf {
  /**
   * logReceiver can be null, because the three-argument PrironoClientCreator.get passes null. The
   * listener set is created here and later shared with every SessionHost and DalvikSession.
   */
  public ClientHost(final Program scheduler, final String clientDirectory, final Runnable onPortReported, final NetworkStatusService statusService, final OctoLogMessageReceiver logReceiver) {
    super(scheduler);

    this.clientDir = clientDirectory;
    this.onPortReported = onPortReported;
    this.networkStatus = statusService;
    this.listeners = new Listener(true);
    this.logReceiver = logReceiver;
  }

  @Override
  protected void onReady() {
    final File clientDir = new File(this.clientDir);
    // Without the marker, state 40039 is applied and no server is created, so server stays null.
    final File marker = new File(clientDir, "AllFilesCopied");
    if (!marker.exists()) {
      applyState(40039);
      return;
    }

    final Countable zone = StreamOpener.createZone(7137, 300, 20);
    server = new StreamOpener(timer.getConnectionContext(), IpAddress.LOOPBACK_V4, zone, false, true);

    // server is assigned before the ready handler is installed, because ClientLauncher reads it
    // back through getServer when it runs.
    attach(server);
    server.start();

    // Launches the client process once the local server is set up.
    server.setReadyHandler(launchTask);
  }

  @Override
  public void signalAndStopMT(String trigger) {
    // Only queues a ReconnectTask on the timer; nothing is stopped before this returns.
    timer.submit(new ReconnectTask(this, trigger));
  }

  @Override
  public void registerCompletionHandler(Runnable onStoppedRunnable) {
    submit(onStoppedRunnable);
  }

  @Override
  public int status() {
    // Connected gives 0; not connected but in progress gives 1; anything else gives 2.
    return isConnected() ? 0 : isInProgress() ? 1 : 2;
  }

  @Override
  public int getOsaPort() {
    // Zero until PortHandler stores the port that an open message reported.
    return osaPort;
  }

  static void scheduleTimeout(final ClientHost host, final long delayMS, final Runnable callback) {
    host.scheduleLater(delayMS, callback);
  }

    static boolean connectWith(final ClientHost host, StateReader handler, String name) {
        return host.adoptResult(handler, name);
    }

    static boolean attachSession(final ClientHost host, final TaskQueue3 handler) {
    return host.attach(handler);
  }

  /**
   * Returns the PortHandler, which stores the port and then runs onPortReported.
   */
  static IntListener getStatusHandler(final ClientHost host) {
    return host.portHandler;
  }

  static Runnable getOnPortReported(final ClientHost host) {
    return host.onPortReported;
  }

  static void setOsaPort(final ClientHost host, final int port) {
    host.osaPort = port;
  }

  static NetworkStatusService getNetworkStatus(final ClientHost host) {
    return host.networkStatus;
  }

  static Listener getListeners(final ClientHost host) {
    return host.listeners;
  }

  static boolean handleSession(final ClientHost host, final TaskQueue3 task) {
    return host.attachAndNotify(task);
  }

  static StreamOpener getServer(final ClientHost host) {
    return host.server;
  }

  static Runnable wrapCallback(final ClientHost host, final KeyedValue wrapme) {
    return host.createRunnableFor(wrapme);
  }

  static String getClientDir(final ClientHost host) {
    return host.clientDir;
  }

  static boolean applyStateOf(final ClientHost host, final int reason) {
    return host.applyState(reason);
  }

  static OctoLogMessageReceiver getLogReceiver(final ClientHost host) {
    return host.logReceiver;
  }

  /**
   * Null until onReady finds the marker file.
   */
  private StreamOpener server;
  private int osaPort;
  /**
   * Built once per host during field initialization, each holding this host.
   */
  private final Runnable launchTask = new ClientLauncher(this);
  private final IntListener portHandler = new PortHandler(this);
  private final String clientDir;
  private Runnable onPortReported;
  private NetworkStatusService networkStatus;
  private Listener listeners;
  private OctoLogMessageReceiver logReceiver;
}
