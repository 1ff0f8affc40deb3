package prirono;

/**
 * Dispatches the connector of its {@link HttpConnector}.
 * 
 */
public class DispatchTask5 implements Runnable {
	final HttpConnector owner;
	
	DispatchTask5(HttpConnector v) {
		owner = v;
	}
	
	@Override
	public void run() {
        // Passes the connector itself as the reason.
        HttpConnector.dispatch(owner, (StateReader) HttpConnector.connectorOf(owner));
	}
}
