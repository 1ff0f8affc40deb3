/*
 * Serves one accepted client socket. The constructor attaches the socket, and onReady builds an
 * XmlChannelMultiplexer and an XmlNodeProcessor over it and links them to each other. It starts
 * both and only then installs the connect handler and the SessionFactory. The static helpers give
 * DalvikSession and SessionFactory the shared port handler, status service, listener set, log
 * receiver and the sendNetworkEvents flag that an open message sets.
 */
package prirono.client.android.dalvik;

import prirono.ChannelHandler;
import prirono.XmlChannelMultiplexer;
import prirono.IntListener;
import prirono.Marker;
import prirono.Program;
import prirono.TaskScheduler2;
import prirono.XmlConsumer;
import prirono.XmlNodeProcessor;
import prirono.client.android.OctoLogMessageReceiver;
import prirono.util.Listener;
import prirono.util.RingBuffer;

public final class SessionHost extends TaskScheduler2 implements Marker {
  public SessionHost(final Program scheduler, final ChannelHandler socket, final NetworkStatusService statusService, final IntListener portHandler, final Listener listeners, final OctoLogMessageReceiver logReceiver) {
    super(scheduler);

    this.statusService = statusService;
    this.portHandler = portHandler;
    this.socket = socket;
    this.listeners = listeners;
    this.logReceiver = logReceiver;

    // The socket is attached here, before onReady builds anything over it.
    attach(socket);
  }

  @Override
  public void onReady() {
    final XmlChannelMultiplexer session = new XmlChannelMultiplexer(false, timer);

    attach(session);

    final XmlNodeProcessor pump = new XmlNodeProcessor(timer, new RingBuffer(), socket, "{%]B4B");

    attach(pump);
    session.setNodeHandler((XmlConsumer) pump);
    pump.setListener((XmlConsumer) session);

    session.start();
    pump.start();

    // On connect, SessionRunner closes the multiplexer and calls its start4.
    socket.setConnectHandler(new SessionRunner(this, session));

    // The session has already started.
    session.setFactory(new SessionFactory(this));
  }

  static IntListener getPortHandler(SessionHost host) {
    return host.portHandler;
  }

  static boolean wantsNetworkEvents(SessionHost host) {
    return host.sendNetworkEvents;
  }

  static NetworkStatusService getStatusService(SessionHost host) {
    return host.statusService;
  }

  static OctoLogMessageReceiver getLogReceiver(SessionHost host) {
    return host.logReceiver;
  }

  static void setSendNetworkEvents(final SessionHost host, boolean sendNetworkEvents) {
    host.sendNetworkEvents = sendNetworkEvents;
  }

  static Listener getListeners(final SessionHost host) {
    return host.listeners;
  }

  /**
   * False until a DalvikSession open message carries sendnwevents=true.
   */
  private boolean sendNetworkEvents = false;
  private NetworkStatusService statusService;
  private IntListener portHandler;
  private ChannelHandler socket;
  private Listener listeners;
  private OctoLogMessageReceiver logReceiver;
}
