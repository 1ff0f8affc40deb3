package prirono;

import java.security.SecureRandom;

import prirono.collections.util.ObjectSet;

import prirono.util.RingBuffer;

public class ClientRequestHandler implements Registry {
	final Http10Stream server;
	private final ConnectionContext config;
	private final RouteChannel dispatcher;
	private long nextClientId;
	private final ObjectSet clientIds;
	private final SecureRandom idSource = new SecureRandom();

	@Override
	public void onMessage(final HttpExchange request) {
		final HttpRequestHeader headers = request.getRequest();
		Log2.log((Object) (this.server + "{%]Sn+\n" + headers + "\n{%]6E5"), 15, "{%]ZSx");
		final String accept = headers.getHeader("octo-accept");
		// The client id is the path without its leading slash.
		String clientId = request.getPath().substring(1);
		// Clients advertising octo-http10-clientid get a fresh random id, and the path is ignored.
		if (accept != null && accept.contains("octo-http10-clientid")) {
			clientId = newClientId();
		} else if (clientId.length() < 1 || isRejected(clientId)) {
			Log2.log((Object) ("{%]4ZE" + clientId + "{%]IVN" + headers + "\n{%]Rn4"), 10, "{%]IwS");
			request.drop();
			return;
		}
		final ChannelHandler channel = request.takeSocket(new RingBuffer());
		final HttpConnection session = new HttpConnection(
				this.server, this.config, this.server.parent,
				channel, headers.getBodyStream(), clientId);
		this.dispatcher.accept(null, session);
	}

	private String newClientId() {
		// SecureRandom yields any 64-bit value, so the id may be negative and start with '-'.
		this.nextClientId = this.idSource.nextLong();
		return Long.toString(this.nextClientId);
	}

	ClientRequestHandler(final Http10Stream server, final ConnectionContext config,
			final RouteChannel dispatcher) {
		this.server = server;
		this.config = config;
		this.dispatcher = dispatcher;
		this.nextClientId = this.idSource.nextLong();
		this.clientIds = new ObjectSet();
	}

	private boolean isRejected(final String clientId) {
		return !this.clientIds.add(clientId);
	}

	// Same limit (4 MiB) for every path
	@Override
	public int getMaxSize(final String path) {
		return 4194304;
	}
}
