/*
 * Restarts an HttpConnector's connection when run. If the current connector has not ended, it
 * reconnects with it. Otherwise it builds a new MultiStreamConnection from the scheduler, the HTTP
 * and HTTPS connections and the old config, then stores and starts it.
 */
package prirono;

public class OwnerStarter implements Runnable {
    OwnerStarter(HttpConnector owner) {
      this.owner = owner;
    }
    final HttpConnector owner;
    static HttpConnector getOwner(final OwnerStarter i) {
      return i.owner;
    }
    @Override
    public void run() {
      if (!HttpConnector.connectorOf(this.owner).hasEnded()) {
        HttpConnector.reconnectWith(this.owner, HttpConnector.connectorOf(this.owner));
      } else {
        HttpConnector.setState(this.owner, new MultiStreamConnection(this.owner.getScheduler(), HttpConnector.httpConnOf(this.owner), HttpConnector.httpsConnOf(this.owner), HttpConnector.connectorOf(this.owner).getConfig()));
        HttpConnector.attachOf(this.owner, (StatusListener2)HttpConnector.stateOf(this.owner));
        // ProxyStateDoneTask gets this starter, which gives access to the owner through getOwner.
        HttpConnector.stateOf(this.owner).addListener(new ProxyStateDoneTask(this));
        HttpConnector.stateOf(this.owner).start();
      } 
    }
  }
