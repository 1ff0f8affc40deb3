package prirono;

/**
 * Dispatches the connector of its {@link HttpConnector}.
 * 
 */
public class ProxyConnectorDoneTask implements Runnable {
	final HttpConnector owner;
	
	ProxyConnectorDoneTask(HttpConnector v) {
		owner = v;
	}
	
	@Override
	public void run() {
        // Passes the connector itself as the reason.
        HttpConnector.dispatch(owner, (StateReader) HttpConnector.connectorOf(owner));
	}
}
