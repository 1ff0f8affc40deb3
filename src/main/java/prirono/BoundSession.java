package prirono;

/**
 * A listener of a stream factory that runs on its own program, apart from the context's. Peer
 * handlers that have attached to it come back through onResult and are handled like any other.
 */
public final class BoundSession extends ChannelListener implements SessionListener {

  /**
   * The program the session runs on
   */
  final Program owner;

  final ConnectionContext context;

  /**
   * The session components are loaded into, if any.
   */
  ComponentHost session;

  BoundSession(StreamFactory2 factory, ConnectionContext context, Program program) {
    super(program, factory);
    this.owner = program;
    this.context = context;
  }

  @Override
  public void onResult(PeerHandler handler) {
    handle(handler);
  }

  void loadComponent(ComponentHost host, String name, IpAddress address) {
    host.load(name, address);
  }
}
