/*
 * Opens a new connection attempt for each address offered to a ChannelManager that is not yet
 * connected. If the manager does not take the address directly, this raises the manager's counter
 * and retry count and builds a MultiPortConnector. The connector is added to the channel list, set
 * as the current channel and given a CounterDecrementTask listener, and only then started.
 */
package prirono;

public class ConnectionListener implements ObjectCallback {
  final ChannelManager owner;

  ConnectionListener(ChannelManager owner) {
    this.owner = owner;
  }

  static ChannelManager getOwner(ConnectionListener listener) {
    return listener.owner;
  }

  public void accept(Object obj) {
    if (!this.owner.isConnected()) {
      Preconditions.checkState(this.owner.getCounter(this.owner) != 0);
      if (!this.owner.acceptItemOf(this.owner, (HostPort2) obj)) {
        ChannelManager manager = this.owner;
        manager.setCounter(manager, manager.getCounter(manager) + 1);
        manager = this.owner;
        manager.setRetryCount(manager, manager.getRetryCount(manager) + 1);
        if (HttpConnector.isWarned()) {
          Log2.log((Object) new StringBuilder("{%]rt4").append(this.owner.getSession(this.owner).getScheme()).append("{%]aDn").append(obj).toString(), 15, "{%]YCg");
        }
        // The second argument is 1 for an "http" scheme and 2 for any other scheme.
        MultiPortConnector connector = new MultiPortConnector(this.owner.timer, !"http".equals(this.owner.getSession(this.owner).getScheme()) ? 2 : 1, this.owner.getFactory(this.owner), (HostPort2) obj, this.owner.getConfig(this.owner));
        this.owner.getChannels(this.owner).add(connector);
        this.owner.setChannel(this.owner, connector);
        connector.addListener(new CounterDecrementTask(this.owner));
        connector.start();
      }
    }
  }
}
