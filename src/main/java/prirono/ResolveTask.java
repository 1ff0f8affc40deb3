package prirono;

/**
 * Continues a ConnectionChannel that had no routes once its target is resolved: one route over
 * the endpoints of the resolved addresses, then the slots start. A failed resolve fails the
 * channel with 40027, the code of an unresolved route.
 */
public class ResolveTask implements Runnable {
	final ConnectionChannel owner;
	private final SourceList resolver;

	@Override
	public void run() {
		if (!this.resolver.isConnected()) {
			ConnectionChannel.tryConnect(this.owner, 40027);
			return;
		}
		this.owner.routes = EntryListBase.ofRoute(AddressSet.of(
				HttpEndpoint.createEndpoints(this.resolver, ConnectionChannel.getTarget(this.owner))));
		this.owner.initialize(this.owner.routes.size());
	}

	ResolveTask(ConnectionChannel owner, SourceList resolver) {
		this.owner = owner;
		this.resolver = resolver;
	}
}
